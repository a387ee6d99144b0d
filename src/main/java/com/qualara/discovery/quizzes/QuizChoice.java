/*
 * Holds one answer choice of a quiz question and writes or reads it as id, correct flag and text,
 * the per-choice record used in the quiz cache file.
 */
package com.qualara.discovery.quizzes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Wraps a single choice of a question on a quiz
 */
public class QuizChoice {
	private String id;
	private boolean isCorrectAnswer;
	private String choiceText;
	
	protected QuizChoice(String id, boolean isCorrectAnswer, String choiceText) {
		this.id = id;
		this.isCorrectAnswer = isCorrectAnswer;
		this.choiceText = choiceText;
	}
	
	/**
	 * Reads the three fields in the same order that writeSerialized writes them.
	 */
	protected QuizChoice(DataInputStream dis) throws IOException {
		id = dis.readUTF();
		isCorrectAnswer = dis.readBoolean();
		choiceText = dis.readUTF();
	}
	
	public String getId() {
		return id;
	}
	
	public boolean isCorrectAnswer() {
		return isCorrectAnswer;
	}
	
	public String getChoiceText() {
		return choiceText;
	}
	
	protected void setChoiceText(String text) {
		choiceText = text;
	}
	
	/**
	 * A null id or text is written as "", so it reads back as an empty string, not null.
	 */
	public void writeSerialized(DataOutputStream out) throws IOException {
		out.writeUTF(id != null ? id : "");
		out.writeBoolean(isCorrectAnswer);
		out.writeUTF(choiceText != null ? choiceText : "");
	}
}
