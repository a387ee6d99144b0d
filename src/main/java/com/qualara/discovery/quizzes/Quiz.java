/*
 * Builds a quiz from SAX parse events and can move its content into a gzip-compressed cache file
 * to free memory, then reload it on demand. The attribute constructor reads the quiz header, and
 * the parser then forwards startElement, characters and endElement. While a question is open,
 * every event goes to that QuizQuestion; otherwise the tag names select eligibility, tag, link
 * text and final text. writeSerialized streams all fields and questions out, clears them and sets
 * isSerialized. Every getter except getId and getName calls serializationCheck, which reads the
 * file back through unSerialize, so the read and write orders must match exactly.
 */
package com.qualara.discovery.quizzes;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.xml.sax.Attributes;

/**
 * Wraps a Quiz bundle
 */
public class Quiz implements Comparable<Quiz> {
	private static final String DIRECTORY_QUIZ_CACHE = "quizzes";
	
	private static final String TAG_LINK_TEXT = "link_text";
	
	private static final String TAG_FINAL_TEXT = "final_text";
	
	private static final String TAG_TARGET = "target";
	
	private static final String TAG_ELIGIBILITY = "eligibility";
	
	private static final String ATTR_CRITERIA = "criteria";
	
	private static final String ATTR_CATEGORY = "category";
	
	private static final String TAG_TAG = "tag";
	
	private static final String TAG_SURVEY = "survey";
	
	private static final String TAG_QUESTION = "question";
	
	private static final String ATTR_NAME = "name";
	
	private static final String ATTR_ID = "id";
	
	private static final String ATTR_ACTIVE = "active";
	
	private static final String ATTR_DISPLAY_GROUP = "displaygroup";
	
	/**
	 * Needed only to locate the app cache directory for the serialized file.
	 */
	private Context context;
	
	private String name, id;
	
	private boolean isActive;
	
	private ArrayList<QuizQuestion> questions;
	
	private QuizQuestion currentQuestion;
	
	/**
	 * A target element sets the eligibility fields only while this is true, that is, between the
	 * eligibility start and end tags.
	 */
	private boolean inEligibility;
	
	private String eligibilityId, eligibilityTarget, tagCategory, tagCriteria,
			tagText, linkText, finalText;
	
	/**
	 * Each builder is non-null only while its element is open; characters appends to the first
	 * non-null one.
	 */
	private StringBuilder tagTextBuilder, linkTextBuilder, finalTextBuilder;
	
	private String displayGroup;
	
	/**
	 * When true, the content fields hold nothing and live only in the cache file, so they must be
	 * read back before use.
	 */
	private boolean isSerialized = false;
	
	/**
	 * Content stays in memory (isSerialized false) until writeSerialized is called. Only the exact
	 * value "1" makes the quiz active, so a missing or other value such as "true" leaves it
	 * inactive.
	 */
	public Quiz(Attributes attr, Context ctx) {
		context = ctx;
		name = attr.getValue(ATTR_NAME);
		id = attr.getValue(ATTR_ID);
		displayGroup = attr.getValue(ATTR_DISPLAY_GROUP);
		isActive = false;
		questions = new ArrayList<QuizQuestion>();
		isSerialized = false;
		
		String strActive = attr.getValue(ATTR_ACTIVE);
		if (strActive != null) {
			if (strActive.equals("1")) {
				isActive = true;
			} 
		}
	}
	
	/**
	 * The content for this quiz is expected to be in the cache file named from id already;
	 * isSerialized true makes the first content getter load it.
	 */
	public Quiz(String name, String id, Context ctx) {
		this.name = name;
		this.id = id;
		context = ctx;
		questions = new ArrayList<QuizQuestion>();
		isSerialized = true;
	}
	
	public String getId() {
		return id;
	}
	
	public String getDisplayGroup() {
		serializationCheck();
		return displayGroup;
	}
	
	public String getEligibilityId() {
		serializationCheck();
		return eligibilityId;
	}
	
	public String getEligibilityTarget() {
		serializationCheck();
		return eligibilityTarget;
	}

	public String getName() {
		return name;
	}
	
	public boolean isActive() {
		serializationCheck();
		return isActive;
	}
	
	public String getTagCategory() {
		serializationCheck();
		return tagCategory;
	}

	public String getTagCriteria() {
		serializationCheck();
		return tagCriteria;
	}

	public String getTagText() {
		serializationCheck();
		return tagText;
	}

	public String getFinalText() {
		serializationCheck();
		return finalText;
	}
	
	public String getLinkText() {
		serializationCheck();
		return linkText;
	}
	
	public QuizQuestion getQuestion(int idx) {
		serializationCheck();
		return questions.get(idx);
	}
	
	public int getNumQuestions() {
		serializationCheck();
		return questions.size();
	}
	
	/**
	 * An open question takes every start tag first, so an element such as target or tag nested
	 * inside a question is handled by the question, not by the branches below.
	 */
	protected void startElement(String localName, String name, Attributes attr) {
		if (currentQuestion != null) {
			currentQuestion.startElement(localName, name, attr);
		} else if (localName.equals(TAG_ELIGIBILITY)) {
			inEligibility = true;
		} else if (localName.equals(TAG_TARGET)) {
			if (inEligibility) {
				eligibilityId = attr.getValue(ATTR_ID);
				eligibilityTarget = attr.getValue(ATTR_NAME);
			}
		} else if (localName.equals(TAG_TAG)) {
			tagCategory = attr.getValue(ATTR_CATEGORY);
			tagCriteria = attr.getValue(ATTR_CRITERIA);
			tagTextBuilder = new StringBuilder();
		} else if (localName.equals(TAG_LINK_TEXT)) {
			linkTextBuilder = new StringBuilder();
		} else if (localName.equals(TAG_FINAL_TEXT)) {
			finalTextBuilder = new StringBuilder();
		} else if (localName.equals(TAG_QUESTION)) {
			// From here on, all events go to this question until its endElement reports that it is
			// done.
			currentQuestion = new QuizQuestion(attr);
		}
	}
	
	/**
	 * Text reaches only one target, chosen in this order: open question, then tag, link text and
	 * final text.
	 */
	protected void characters(char[] ch, int start, int length) {
		if (currentQuestion != null)
			currentQuestion.characters(ch, start, length);
		else if (tagTextBuilder != null) {
			tagTextBuilder.append(ch, start, length);
		} else if (linkTextBuilder != null) {
			linkTextBuilder.append(ch, start, length);
		} else if (finalTextBuilder != null) {
			finalTextBuilder.append(ch, start, length);
		}
	}
	
	/**
	 * Returns true only when the survey element closes outside a question, which marks the end of
	 * this quiz's content.
	 */
	protected boolean endElement(String localName, String name) {
		boolean surveyEnded = false;
		
		if (currentQuestion != null) {
			boolean done = currentQuestion.endElement(localName, name);
			// The question joins the list only once it reports completion; until then end tags
			// keep going to it.
			if (done) {
				questions.add(currentQuestion);
				currentQuestion = null;
			}
		} else if (localName.equals(TAG_ELIGIBILITY)) {
			inEligibility = false;
		} else if (localName.equals(TAG_SURVEY)) {
			surveyEnded = true;
		} else if (localName.equals(TAG_TAG)) {
			// Relies on the matching start tag having created the builder; nulling it stops later
			// text from flowing into it.
			tagText = tagTextBuilder.toString();
			tagTextBuilder = null;
		} else if (localName.equals(TAG_LINK_TEXT)) {
			linkText = linkTextBuilder.toString();
			linkTextBuilder = null;
		} else if (localName.equals(TAG_FINAL_TEXT)) {
			finalText = finalTextBuilder.toString();
			finalTextBuilder = null;
		}
		
		return surveyEnded;
	}

	/**
	 * Orders by name ignoring case, so "apple" sorts before "Banana". Both quizzes are reloaded
	 * first, although name itself survives serialization.
	 */
	@Override
	public int compareTo(Quiz another) {
		serializationCheck();
		another.serializationCheck();
		return name.compareToIgnoreCase(another.name);
	}
	
	/**
	 * Layout: active flag, eight UTF strings with null written as "", the question count, then
	 * each question. After writing, the content is dropped and the quiz is marked serialized, so a
	 * null field comes back as "" after a round trip.
	 */
	public synchronized void writeSerialized(DataOutputStream out) throws IOException {
		out.writeBoolean(isActive);
		
		out.writeUTF(displayGroup != null ? displayGroup : "");
		out.writeUTF(eligibilityId != null ? eligibilityId : "");
		out.writeUTF(eligibilityTarget != null ? eligibilityTarget : "");
		
		out.writeUTF(tagText != null ? tagText : "");
		out.writeUTF(tagCategory != null ? tagCategory : "");
		out.writeUTF(tagCriteria != null ? tagCriteria : "");
		out.writeUTF(linkText != null ? linkText : "");
		out.writeUTF(finalText != null ? finalText : "");
		
		out.writeInt(questions.size());
		
		for (int i=0; i<questions.size(); i++) {
			questions.get(i).writeSerialized(out);
		}
		
		finalText = null;
		linkText = null;
		tagCriteria = null;
		tagCategory = null;
		tagText = null;
		eligibilityTarget = null;
		eligibilityId = null;
		displayGroup = null;
		questions.clear();
		isSerialized = true;
	}
	
	/**
	 * Does nothing if the content is already on disk; otherwise it replaces any existing file for
	 * this id. Exceptions are printed and not rethrown, so the caller gets no failure signal.
	 */
	public synchronized void writeSerialized() {
		if (!isSerialized) {
			File f = new File(getCacheDir(context), makeFilename());
			FileOutputStream fos = null;
			GZIPOutputStream gos = null;
			DataOutputStream dos = null;
			
			try {
				if (f.exists()) {
					f.delete();
				}
				f.createNewFile();
				
				fos = new FileOutputStream(f);
				gos = new GZIPOutputStream(fos);
				dos = new DataOutputStream(gos);
				
				writeSerialized(dos);
				
				dos.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try { dos.close(); } catch (Exception e){}
				try { fos.close(); } catch (Exception e){}
				try { gos.close(); } catch (Exception e){}
			}
		}
	}
	
	/**
	 * The cache file name is the id plus ".quiz", so id "42" gives "42.quiz", and quizzes sharing
	 * an id share a file.
	 */
	public String makeFilename() {
		return id + ".quiz";
	}
	
	/**
	 * Returns the quizzes subdirectory of the app cache and creates it if absent; on an exception
	 * it returns null.
	 */
	private File getCacheDir(Context ctx) {
		File f = new File(ctx.getCacheDir(), DIRECTORY_QUIZ_CACHE);
		
		try {
			if(!f.exists()) {
				f.mkdir();
			}
		} catch(Exception e) {
			e.printStackTrace();
			f = null;
		}
				
		return f;
	}
	
	
	/**
	 * isSerialized is cleared only after a full read succeeds, so a failed load leaves the flag
	 * set and the next getter tries again.
	 */
	public synchronized void unSerialize() {
		File f = new File(getCacheDir(context), makeFilename());
		FileInputStream fis = null;
		GZIPInputStream gis = null;
		DataInputStream ois = null;
		
		try {
			fis = new FileInputStream(f);
			gis = new GZIPInputStream(fis);
			ois = new DataInputStream(gis);
			
			unSerialize(ois);
			isSerialized = false;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { ois.close(); } catch (Exception e){}
			try { fis.close(); } catch (Exception e){}
			try { gis.close(); } catch (Exception e){}
		}
	}
	
	/**
	 * Must read fields in exactly the order and types that writeSerialized(DataOutputStream)
	 * writes them.
	 */
	private void unSerialize(DataInputStream dis) throws IOException {
		isActive = dis.readBoolean();
		
		displayGroup = dis.readUTF();
		eligibilityId = dis.readUTF();
		eligibilityTarget = dis.readUTF();
		
		tagText = dis.readUTF();
		tagCategory = dis.readUTF();
		tagCriteria = dis.readUTF();
		
		linkText = dis.readUTF();
		finalText = dis.readUTF();
		
		int numQuestions = dis.readInt();
		
		// Questions read by an earlier load that failed partway are dropped first.
		questions.clear();
		for (int i=0; i<numQuestions; i++) {
			QuizQuestion qq = new QuizQuestion(dis);
			questions.add(qq);
		}
	}
	
	/**
	 * Lazy reload step run before any access to serialized content.
	 */
	private void serializationCheck() {
		if (isSerialized) {
			unSerialize();
		}
	}
}
