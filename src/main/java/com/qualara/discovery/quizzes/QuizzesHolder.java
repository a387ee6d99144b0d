package com.qualara.discovery.quizzes;

import android.content.Context;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Container for the quiz categories and their corresponding quizzes
 * 
 */
public class QuizzesHolder {
	private static final String TAG_SURVEY = "survey";
	public static final int MSG_QUIZZES_READY = 1536, MSG_QUIZ_LONG_LOAD_STARTS = 1537;
	public static final long QUIZ_VALIDITY_TIME = 24*60*60*1000;	// 24 hours in milliseconds
	private static final String FILE_QUIZ_INDEX = "quizzes.index";		// index of the quiz categories and the names/ids of their quizzes
	private static final String DIRECTORY_QUIZ_CACHE = "quizzes";		// this is the sub-directory within the 'cache' directory that we use to store the quiz data

	private Context context;
	private File cacheDir;
	private Quiz currentQuiz;
	private ArrayList<QuizCategory> categories = new ArrayList<QuizCategory>();
	private Random random = new Random();
	private long lLastLoadTime;
	private String strLastModifiedHeader;


	public QuizzesHolder(Context ctx) {
		context = ctx;
		cacheDir = getCacheDir(ctx);
	}

    /**
     * Get access to the directory that we use for application-specific caching
     */
	private File getCacheDir(Context ctx) {
		File cacheDir = new File(ctx.getCacheDir(), DIRECTORY_QUIZ_CACHE);
		try {
			if(!cacheDir.exists()) {
				cacheDir.mkdir();
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			cacheDir = null;
		}

		return cacheDir;
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException {
		if(currentQuiz != null) {
			currentQuiz.characters(ch, start, length);
		}
	}

	/**
	 * Only elements inside a "survey" element are forwarded. The survey element itself creates the
	 * Quiz that receives them.
	 */
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if(currentQuiz != null) {
			currentQuiz.startElement(localName, name, attributes);
		}
		else if(localName.equals(TAG_SURVEY)) {
			currentQuiz = new Quiz(attributes, context);
		}
	}

	/**
	 * Passes the end of an element to the quiz being parsed, and stores
	 * the quiz once it reports that it is complete.
	 * 
	 * @param uri
	 * @param localName
	 * @param name
	 * @throws SAXException
	 */
	public void endElement(String uri, String localName, String name) throws SAXException {
		// Once the quiz reports it is complete, it is filed by tag and currentQuiz is reset so the
		// next survey element can start a new one.
		if(currentQuiz != null) {
			boolean done = currentQuiz.endElement(localName, name);
			if(done) {
				addQuiz(currentQuiz);
				currentQuiz = null;
			}
		}
	}

    /**
     * Sort contents of the categories array.  
     */
	protected void sort() {
		Collections.sort(categories);

		for(int i=0; i < categories.size(); i++) {
			QuizCategory qc = categories.get(i);
			qc.sort();
		}
	}

    /**
     * Add a quiz to the category matching its tag, creating the category if needed.
     * 
     * @param q quiz to add
     */
	private void addQuiz(Quiz q) {
		// Tags are matched case-sensitively here, but getRandomQuizFromCategory looks them up
		// ignoring case. A quiz without a tag is filed under "", as the index stores it.
		String tag = q.getTagText() != null ? q.getTagText() : "";
		for(int i=0; i < categories.size(); i++) {
			QuizCategory qc = categories.get(i);
			if(qc.tag.equals(tag)) {
				qc.addQuiz(q);
				return;
			}
		}

		QuizCategory qc = new QuizCategory(tag, q.getTagCategory(), q.getTagCriteria());
		qc.addQuiz(q);
		categories.add(qc);
	}

	/**
	 * The number of categories of quizzes contained in this object.
	 * 
	 * @return number of categories of quizzes
	 */
	public int getNumCategories() {
		return(categories.size());
	}

	/**
	 * Get a reference to the QuizCategory object at a given index
	 * 
	 * @param idx index of the category to get
	 * @return QuizCategory object within this containing object at the supplied index
	 */
	public QuizCategory getCategory(int idx) {
		return(categories.get(idx));
	}

	/**
	 * Get all the categories of quizzes.
	 * 
	 * @return ArrayList of QuizCategory objects
	 */
	public ArrayList<QuizCategory> getCategories() {
		// Returns the live list, so changes made by the caller change this holder.
		return(categories);
	}

	/**
	 * Get a random quiz within a specific quiz category
	 * 
	 * @param catName Tag of the category to load a quiz from
	 * @return Quiz object from the category with the given name, or null if that category doesn't exist.
	 */
	public Quiz getRandomQuizFromCategory(String catName) {
		int idx;
		for(int i=0; i < categories.size(); i++) {
			QuizCategory qc = categories.get(i);
			if(catName.equalsIgnoreCase(qc.getTag())) {
				int numQuizzes = qc.getNumQuizzes();
				// random.nextInt throws IllegalArgumentException if the category has zero quizzes;
				// a category loaded from the index can have a count of zero.
				idx = random.nextInt(numQuizzes);
				return(qc.getQuiz(idx));
			}
		}
		return(null);
	}

	/**
	 * Get a quiz by unique quiz ID, regardless of which category it's in.
	 * 
	 * @param quizId
	 * @return Quiz object with the given ID, or null if it doesn't exist.
	 */
	public Quiz getQuizById(String quizId) {
		for(int i=0; i < categories.size(); i++) {
			QuizCategory qc = categories.get(i);
			for(int j=0; j < qc.getNumQuizzes(); j++) {
				Quiz quiz = qc.getQuiz(j);
				if(quizId.equalsIgnoreCase(quiz.getId())) {
					return(quiz);
				}
			}
		}
		return(null);
	}

	/**
	 * Serialize all the quizzes to individual cache files
	 */
	public void serializeAllQuizzes() {
		// This runs on a separate thread while the categories list may still be changed elsewhere,
		// with no locking between them.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				for(int i=0; i < categories.size(); i++) {
					QuizCategory qc = categories.get(i);
					for(int j=0; j < qc.getNumQuizzes(); j++) {
						Quiz q = qc.getQuiz(j);
						q.writeSerialized();
					}
				}

				// nudge the garbage collector
				System.gc();
			}
		});
		t.start();
	}

	/**
	 * Load the quiz data, either from the local file cache if it's there and valid, or fresh from the network.
	 * 
	 * @param handler
	 */
	public void getQuizzes(Handler handler) {
		// first, see if we have local data to populate from
		File f = new File(cacheDir, FILE_QUIZ_INDEX);
		boolean loadFromNetwork = false, sentLongLoadMsg=false;

		// if we already have a bunch of quizzes stored, check the validity
		if(categories.size() > 0) {
			// A non-empty in-memory set is used as-is for up to 24 hours (86,400,000 ms) after
			// lLastLoadTime; past that it is refetched.
			if(System.currentTimeMillis() - lLastLoadTime > QUIZ_VALIDITY_TIME) {
				loadFromNetwork = true;
			}
			else {
				handler.sendEmptyMessage(MSG_QUIZZES_READY);
			}
		}
		else if(!f.exists()) {
			// no, have to load from the network
			loadFromNetwork = true; 
		}
		else {
			// Starts as true, so any exception while reading the index drops through to a network
			// load.
			loadFromNetwork = true;
			
			// try to grab the information from the local cache
			FileInputStream fis = null;
			GZIPInputStream gis = null;
			DataInputStream ois = null;
			try {
				// Sent before the read so the UI can show progress; sentLongLoadMsg stops it being
				// sent a second time if the network load follows.
				handler.sendEmptyMessage(MSG_QUIZ_LONG_LOAD_STARTS);
				sentLongLoadMsg = true;
				
				fis = new FileInputStream(f);
				gis = new GZIPInputStream(fis);
				ois = new DataInputStream(gis);
				// Index layout, which must match saveIndexFile: long load time, UTF last-modified
				// header, int category count, then per category three UTF strings and an int quiz
				// count, then a UTF name and UTF id per quiz.
				lLastLoadTime = ois.readLong();

				// if the data's still valid, get the category/quiz information
				// note that we're not getting all the _quiz_ information itself here.
				// that'll get loaded in individually later, as requested.  we'll
				// just store the quiz ids at this point.
				if(System.currentTimeMillis() - lLastLoadTime <= QUIZ_VALIDITY_TIME) {
					// Cleared only after the timestamp check passes. If a read fails partway, the
					// categories added so far remain and the network load appends to them.
					categories.clear();
					
					strLastModifiedHeader = ois.readUTF();
					int numCategories = ois.readInt();
					
					for(int i=0; i < numCategories; i++) {
						String catTag = ois.readUTF();
						String catType= ois.readUTF();
						String catCrit= ois.readUTF();
						int numQuizzes = ois.readInt();
						
						QuizCategory qc = new QuizCategory(catTag, catType, catCrit);
						categories.add(qc);
						
						for(int j=0; j < numQuizzes; j++) {
							String quizName = ois.readUTF();
							String quizId = ois.readUTF();
							
							// Only the name and id come from the index; each quiz fills in its own
							// content later.
							Quiz q = new Quiz(quizName, quizId, context);
							qc.addQuiz(q);
						}
					}
					
					loadFromNetwork = false;
					handler.sendEmptyMessage(MSG_QUIZZES_READY);
				}
				else {
					// if the data's no longer valid, DELETE the index file and all individual quiz files, clean it all up
					try {
						ois.close();
					}
					catch(Exception ignore) {}
					try {
						fis.close();
					}
					catch(Exception ignore) {}
					try {
						gis.close();
					}
					catch(Exception ignore) {}
					try {
						f.delete();
						
						clear();
						
						// This sweeps the rest of the quiz directory as well as the index file
						// deleted above.
						File[] files = cacheDir.listFiles();
						if(files != null) {
							for(int i=0; i < files.length; i++) {
								files[i].delete();
							}
						}
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			finally {
				try {
					ois.close();
				}
				catch(Exception ignore) {}
				try {
					fis.close();
				}
				catch(Exception ignore) {}
				try {
					gis.close();
				}
				catch(Exception ignore) {}
			}
		}
		
		if(loadFromNetwork) {
			if(!sentLongLoadMsg) {
				handler.sendEmptyMessage(MSG_QUIZ_LONG_LOAD_STARTS);
			}
			
			// Passes the header read from the index. If the index was never read it is null, so
			// the network request carries no last-modified header.
			loadQuizzesFromNetwork(this.strLastModifiedHeader, handler);
		}
	}

    /**
     * Load the quiz schedule from the network
     * 
     * @param handler
     */
	private void loadQuizzesFromNetwork(String lastModifiedHeader, Handler handler) {
		// This uses the field, not the parameter; the two hold the same value for the only caller
		// shown.
		QuizFactory.loadQuizzes(context, this, strLastModifiedHeader, handler);
	}
	
	/**
	 * Save the quiz category information for future loading
	 */
	protected void saveIndexFile(long loadTime, String lastModHdr) {
		File f = new File(cacheDir, FILE_QUIZ_INDEX);
		FileOutputStream fos = null;
		GZIPOutputStream gos = null;
		DataOutputStream dos = null;

		try {
			// delete
			if(f.exists()) {
				f.delete();
			}

			f.createNewFile();
			fos = new FileOutputStream(f);
			gos = new GZIPOutputStream(fos);
			dos = new DataOutputStream(gos);

			lLastLoadTime = loadTime;
			strLastModifiedHeader = lastModHdr;
			
			dos.writeLong(lLastLoadTime);
			// writeUTF cannot take null, so null fields are written as empty strings. Each string
			// is limited to 65535 encoded bytes.
			dos.writeUTF(strLastModifiedHeader != null ? strLastModifiedHeader : "");
			dos.writeInt(categories.size());

			for(int i=0; i < categories.size(); i++) {
				dos.writeUTF(categories.get(i).tag != null ? categories.get(i).tag : "");
				dos.writeUTF(categories.get(i).categoryType != null ? categories.get(i).categoryType : "");
				dos.writeUTF(categories.get(i).criteria != null ? categories.get(i).criteria : "");
				dos.writeInt(categories.get(i).getNumQuizzes());

				for(int j=0; j < categories.get(i).getNumQuizzes(); j++) {
					Quiz q = categories.get(i).getQuiz(j);
					dos.writeUTF(q.getName() != null ? q.getName() : "");
					dos.writeUTF(q.getId() != null ? q.getId() : "");
				}
			}

			dos.flush();
		}
		catch(Exception ex) {}
		finally {
			// Closing dos also closes gos and fos; the later closes have no further effect.
			try {
				dos.close();
			}
			catch(Exception ignore) {}
			try {
				fos.close();
			}
			catch(Exception ignore) {}
			try {
				gos.close();
			}
			catch(Exception ignore) {}
		}
	}
	
	/**
     * Clean out all the data (index file AND individual quiz cache files) in here
     */
    protected void clear() {
    	categories.clear();
    	
    	File[] files = cacheDir.listFiles();
    	if(files == null) {
    		return;
    	}
    	for(int i=0; i < files.length; i++) {
    		try {
    			files[i].delete();
    		}
    		catch(Exception ignore) {}
    	}
    }

    /******************* INNER CLASSES ********************/

	public class QuizCategory implements Comparable<QuizCategory> {
		private String tag, categoryType, criteria;
		private ArrayList<Quiz> quizzes = new ArrayList<Quiz>();

		public QuizCategory(String tag, String categoryType, String criteria) {
			this.tag = tag;
			this.categoryType = categoryType;
			this.criteria = criteria;
		}

		public Quiz getQuiz(int idx) {
			return(quizzes.get(idx));
		}

		private void addQuiz(Quiz q) {
			quizzes.add(q);
		}

		public String getTag() {
			return(tag);
		}
		
		public String getCategoryType() {
			return(categoryType);
		}
		
		public String getCriteria() {
			return(criteria);
		}

		public int getNumQuizzes() {
			return(quizzes.size());
		}

		protected void sort() {
			Collections.sort(quizzes);
		}

		@Override
		public int compareTo(QuizCategory another) {
			// Tags are never null: addQuiz and the index give "" for a quiz without one.
			return(tag.compareToIgnoreCase(another.tag));
		}
	}
}
