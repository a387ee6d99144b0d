/*
 * Runs the quizzes screen as a stack of levels: a list of categories, then one category's quizzes
 * in that same list, then one pushed view per question. The constructor goes straight to a quiz
 * when quizId names one that the QuizzesHolder knows; otherwise it builds the category list, which
 * fills when the holder reports MSG_QUIZZES_READY. Category and quiz taps swap adapters on the
 * single ListView, while starting a quiz builds a QuizAdapter and pushes its first question.
 * handleBack unwinds these levels in reverse. List taps and Next taps are gated by the shared
 * DiscoMainActivity.clickCount.
 */
package com.qualara.discovery.impl;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualara.discovery.DiscoMainActivity;
import com.qualara.discovery.DiscoveryApp;
import com.qualara.discovery.DiscoveryConstants;
import com.qualara.discovery.R;
import com.qualara.discovery.RhythmUtils;
import com.qualara.discovery.quizzes.Quiz;
import com.qualara.discovery.quizzes.QuizChoice;
import com.qualara.discovery.quizzes.QuizQuestion;
import com.qualara.discovery.quizzes.QuizzesHolder;
import com.qualara.discovery.utils.Delay;

import rhythm.android.epg.Element;
import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.widget.Gallery;

public class QuizzesMultiViewHolder extends AbsMultiViewHolder {

	private ListView list;
	private QuizzesHolder quizzesHolder;
	/**
	 * Non-null only while a quiz is open; it serves as both the question driver and the marker
	 * that back should step through questions.
	 */
	private QuizAdapter currentQuiz;
	private SimpleCategoryListAdapter adapter;
	/**
	 * Non-null only while a category's quizzes are in the list; handleBack uses it to tell that
	 * level from the category list.
	 */
	private SimpleQuizListAdapter currentCategoryAdapter;
	private Handler handler;
	private String quizId;
	private Element myAdUnit;
	
	public QuizzesMultiViewHolder(Context ctx, ViewGroup externalFrame,
			QuizzesHolder qh, String quizId, Handler handler, Element adUnits) {
		super(ctx, externalFrame, adUnits);
		quizzesHolder = qh;
		currentQuiz = null;
		this.quizId = quizId;
		this.handler = handler;
		// Looked up once here for setCurrentSection, while getCurrentSectionForAd repeats the
		// lookup on each call.
		myAdUnit = RhythmUtils.getAdSectionFromAdUnits(adUnits, "Quizzes");
		// An empty or unknown quizId falls back to the category list; for example, an id the
		// holder cannot find gives the same screen as null.
		if(quizId == null || quizId.equals("") || quizzesHolder.getQuizById(quizId) == null) {
			setInitialView(createInitialView(ctx));
		} else {
			// This overload sets the initial view itself and falls back to the category list if
			// the quiz is not found.
			createInitialView(ctx, quizId);
		}
	}

	@Override
	protected void setCurrentSection() {
		((DiscoveryApp)getContext().getApplicationContext()).setCurrentSection(myAdUnit);
	}
	
	@Override
	public Element getCurrentSectionForAd() {
		return hasChildren() ? super.getCurrentSectionForAd() :
			RhythmUtils.getAdSectionFromAdUnits(getAdUnitsSection(), "Quizzes");
	}


	private void createInitialView(Context ctx, String quizId) {
		if(quizId != null && !quizId.equals("")) {
			Quiz q = quizzesHolder.getQuizById(quizId);
			if(q != null) {
				currentQuiz = new QuizAdapter(getContext(), q);
				// A deep-linked quiz becomes the initial view rather than being pushed, so the
				// category list is never built in this case.
				setInitialView(currentQuiz.getView(0), false);
				RhythmUtils.sendSetListNameCmd(handler, q.getName());
				return;
			}
		}
			
		setInitialView(createInitialView(ctx));
	}
			
	private View createInitialView(Context ctx) {
		final View v =  LayoutInflater.from(ctx).inflate(R.layout.list_view_no_anim, null);
		setupInitialHeader(v);
		
		// list is set only when MSG_QUIZZES_READY arrives, so it stays null until then; category
		// taps and the category-level back path need it set.
		quizzesHolder.getQuizzes(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				switch(msg.what) { 
					// quizzes loaded
					case QuizzesHolder.MSG_QUIZZES_READY:
						RhythmUtils.sendStopProgressCmd(handler);
						list = (ListView)v.findViewById(R.id.collection);
						adapter = new SimpleCategoryListAdapter(getContext());
						list.setAdapter(adapter);
						list.setOnItemClickListener(adapter);
						break;
						
					// loading started
					case QuizzesHolder.MSG_QUIZ_LONG_LOAD_STARTS:
						RhythmUtils.sendStartProgressCmd(handler);
						break;
				}
			}

		});
		return v;
	}

	private void setupInitialHeader(View v) {
		RhythmUtils.sendSetListNameCmd(handler, "Quizzes");
		RhythmStatsGatherer.recordStat(70, "610", "10", "1", null);
	}
	
	private void showQuizzesInCategory(int position) {
		// The position indexes categories in the holder's order, the same order in which
		// SimpleCategoryListAdapter draws them.
		QuizzesHolder.QuizCategory qc = quizzesHolder.getCategory(position);
		RhythmUtils.sendSetListNameCmd(handler, qc.getTag());
		
		currentCategoryAdapter = new SimpleQuizListAdapter(getContext(), qc);
		
		list.setAdapter(currentCategoryAdapter);
		list.setOnItemClickListener(currentCategoryAdapter);
		
		RhythmStatsGatherer.recordStat(70, "600", "10", "1", null);
	}

	private void setupCategoryHeader(View v) {}

	private void startQuiz(Quiz q) {
		// While a quiz is open, a further quiz tap does nothing; handleBack clears currentQuiz
		// once the user backs out of its first question.
		if(currentQuiz == null) {
			currentQuiz = new QuizAdapter(getContext(), q);
			pushView(currentQuiz.getView(0), false);
			RhythmUtils.sendSetListNameCmd(handler, q.getName());
			
			RhythmStatsGatherer.recordStat(DiscoveryConstants.CODE_USER_STARTED_QUIZ, q.getId(), null, null, null);
		}
	}
	

	@Override
	public boolean handleBack() {
		
		// Example: on a three-question quiz, Q1 is answered correctly (score 1) and Next shows Q2,
		// which stores correctBefore[1] = 1; answering Q2 correctly gives 2, and back restores 1
		// and sets the index to 0 before super.handleBack() runs.
		if(currentQuiz != null) {
			// Progress is written on every back step within a quiz, not only when the quiz is
			// left.
			currentQuiz.quiz.writeSerialized();
			// Back from a later question shows the one before; only back from the first leaves the quiz.
			if(currentQuiz.iCurrentIndex > 0) {
				// The question left is asked again, so its answer no longer counts.
				currentQuiz.iCorrectAnswers = currentQuiz.correctBefore.get(currentQuiz.iCurrentIndex);
				currentQuiz.iCurrentIndex--;
			} else {
				currentQuiz = null;
			}
		} else if(currentCategoryAdapter != null) {
			// Backing out of a category only swaps the list back to the categories and returns
			// true without calling the base class, because both levels share one view.
			currentCategoryAdapter = null;
			list.setAdapter(adapter);
			list.setOnItemClickListener(adapter);
			return true;
		}
		return super.handleBack();
	}
	
	@Override
	public void destroy() {
		super.destroy();
		
		// list may still be null if the quizzes never finished loading.
		if(list != null) {
			list.setAdapter(null);
			list = null;
		}
	}

	private class SimpleCategoryListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private LayoutInflater inflater;
		
		public SimpleCategoryListAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}
		
		@Override
		public int getCount() {
			// The row count follows the holder live, so it depends on the holder's data when the
			// list asks for it.
			return quizzesHolder.getNumCategories();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.channel_name_item, null);
			}
			TextView tv = (TextView)convertView.findViewById(R.id.channel_name);
			tv.setText(quizzesHolder.getCategory(position).getTag());
			// The row color is set on every bind because category rows share their layout with the
			// quiz rows.
			tv.setTextColor(Color.WHITE);
			
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only the tap that takes the shared counter from 0 to 1 acts; later taps are ignored
			// until the counter returns to zero.
			DiscoMainActivity.clickCount++;
			if(DiscoMainActivity.clickCount == 1) {
				new Delay().execute(1000);
				showQuizzesInCategory(position);
			}
		}
	}
	
	private class SimpleQuizListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private LayoutInflater inflater;
		private QuizzesHolder.QuizCategory quizCategory;
		
		public SimpleQuizListAdapter(Context ctx, QuizzesHolder.QuizCategory qc) {
			inflater = LayoutInflater.from(ctx);
			quizCategory = qc;
		}
		
		@Override
		public int getCount() {
			return quizCategory.getNumQuizzes();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.channel_name_item, null);
			}
			
			TextView tv = (TextView)convertView.findViewById(R.id.channel_name);
			tv.setText(quizCategory.getQuiz(position).getName());
			// Quiz names are kept to one line so that long names do not change the row height.
			tv.setSingleLine();
			
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Same shared-counter gate as the category list, so a quick double tap cannot start a
			// quiz twice.
			DiscoMainActivity.clickCount++;
			if(DiscoMainActivity.clickCount == 1) {
				new Delay().execute(1000);
				Quiz q = quizCategory.getQuiz(position);
				startQuiz(q);
			}
		}
		
	}
	
	/**
	 * Drives one quiz. Each question gets a freshly inflated view. The question index, the current
	 * question and the count of correct answers (also as it stood before each question) live here
	 * across questions.
	 */
	private class QuizAdapter implements View.OnClickListener {
		
		private class QuizViewHolder {
			private LinearLayout choicesFrame;
			private TextView questionHeader;
			private TextView questionText;
			private TextView answerHeader;
			private TextView answerDetails;
			private TextView finishText;
		}
		
		private View currentView;
		private Quiz quiz;
		/**
		 * Set by getView, so it always names the question most recently built, and it is what
		 * handleBack and gotoNext step from.
		 */
		private int iCurrentIndex;
		private Context context;
		private LayoutInflater inflater;
		private QuizQuestion currentQuestion;
		/**
		 * The running score; it rises only in onClick and is rolled back by handleBack from
		 * correctBefore.
		 */
		private int iCorrectAnswers;
		/**
		 * Maps each question index to the score as it stood when that question's view was built,
		 * before it was answered.
		 */
		private SparseIntArray correctBefore = new SparseIntArray();

		public QuizAdapter(Context ctx, Quiz q) {
			quiz = q;
			iCurrentIndex = 0;
			context = ctx;
			inflater = LayoutInflater.from(ctx);
			iCorrectAnswers = 0;
		}
		
		/**
		 * getCount, getItem and getItemId mirror the Adapter methods, but this class is not an
		 * Adapter; only getCount is used, for the header and hasMoreQuestions.
		 */
		public int getCount() {
			return quiz.getNumQuestions();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		private void setupHeader(View v) {}
		
		/**
		 * Each call inflates a fresh view and moves the adapter's state to this question; position
		 * must be a valid question index for quiz.getQuestion.
		 */
		public View getView(int position) {
			
			currentView = inflater.inflate(R.layout.quiz_question, null);
			setupHeader(currentView);

			QuizViewHolder qvh = new QuizViewHolder();
			qvh.choicesFrame = (LinearLayout)currentView.findViewById(R.id.choice_list);
			qvh.questionHeader = (TextView)currentView.findViewById(R.id.question_header);
			qvh.questionText = (TextView)currentView.findViewById(R.id.question_text);
			qvh.answerHeader = (TextView)currentView.findViewById(R.id.answer_header);
			qvh.answerDetails = (TextView)currentView.findViewById(R.id.answer_details);
			qvh.finishText = (TextView)currentView.findViewById(R.id.finish_text);
			currentView.setTag(qvh);
			
			
			currentQuestion = quiz.getQuestion(position);
			// The header counts from 1, so position 0 of a five-question quiz reads "Question 1 of
			// 5".
			qvh.questionHeader.setText("Question " + (position + 1) + " of " + getCount());
			qvh.questionText.setText(currentQuestion.getQuestionText());
			qvh.answerDetails.setText(currentQuestion.getAnswerText());
			
			for(int i = 0; i < currentQuestion.getNumChoices(); ++i) {
				View v = inflater.inflate(R.layout.quiz_choice, null);
				
				TextView tv = (TextView)v.findViewById(R.id.choice_text);
				QuizChoice qchoice = currentQuestion.getChoice(i);
				
				tv.setText(qchoice.getChoiceText());
				
				CheckBox cb = (CheckBox)v.findViewById(R.id.choice_selection);
				// Every choice shares this adapter as its listener, and the QuizChoice stored in
				// its tag tells onClick which choice was picked.
				cb.setOnClickListener(this);
				cb.setTag(qchoice);
				
				qvh.choicesFrame.addView(v);
			}
			
			iCurrentIndex = position;
			// Storing the score before this question is answered is what lets handleBack undo that
			// answer exactly.
			correctBefore.put(position, iCorrectAnswers);
			
			View done = currentView.findViewById(R.id.btn_done);
			done.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RhythmUtils.sendBackCmd(handler);
				}
			});
				
			return currentView;
		}

		@Override
		public void onClick(View v) {
			// currentView is the most recently built question, which is the one on screen because
			// each new question is pushed on top.
			QuizChoice qc = (QuizChoice)v.getTag();
			String answerHdrText;
			QuizViewHolder qvh = (QuizViewHolder)currentView.getTag();
			
			// Hiding every choice removes the checkboxes, so each question view can be answered
			// only once and the score cannot rise twice for it.
			for(int i = 0; i < qvh.choicesFrame.getChildCount(); ++i) {
				qvh.choicesFrame.getChildAt(i).setVisibility(View.GONE);
			}
			
			if(!qc.isCorrectAnswer()) {
				// If no choice is marked correct, the message names an empty correct answer.
				String correctText = "";
				for(int i = 0; i < currentQuestion.getNumChoices(); ++i) {
					QuizChoice qchoice = currentQuestion.getChoice(i);
					if(qchoice.isCorrectAnswer()) {
						correctText = qchoice.getChoiceText();
						break;
					}
				}
				
				answerHdrText = "INCORRECT.  You chose: " + qc.getChoiceText() +
					".  The correct answer was: " + correctText;
			} else {
				iCorrectAnswers++;
				answerHdrText = "CORRECT.  You chose: " + qc.getChoiceText();
			}
			
			qvh.answerHeader.setText(answerHdrText);
			qvh.answerHeader.setVisibility(View.VISIBLE);
			qvh.answerDetails.setVisibility(View.VISIBLE);
			RhythmStatsGatherer.recordStat(DiscoveryConstants.CODE_USER_ANSWERED_QUIZ, quiz.getId(), null, null, null);

			// Example: with three questions, index 1 gives 3 > 2 and shows Next; index 2 gives 3 >
			// 3, which is false, so the final score appears instead.
			if(hasMoreQuestions()) {
				View nextBtn = currentView.findViewById(R.id.btn_next);
				nextBtn.setVisibility(View.VISIBLE);
				nextBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The shared click gate keeps a double tap on Next from pushing two
						// questions.
						DiscoMainActivity.clickCount++;
						if(DiscoMainActivity.clickCount == 1) {
							new Delay().execute(500);
							gotoNext();
						}
					}					
				});
			} else {
				qvh.finishText.setVisibility(View.VISIBLE);
				qvh.finishText.setText("You answered " + iCorrectAnswers +
						" of " + quiz.getNumQuestions() + " correctly!");
				RhythmStatsGatherer.recordStat(DiscoveryConstants.CODE_USER_COMPLETED_QUIZ, quiz.getId(), null, null, null);
			}
		}
		
		private boolean hasMoreQuestions() {
			return getCount() > iCurrentIndex + 1;
		}
		
		private void gotoNext() {
			// getView advances iCurrentIndex and currentQuestion itself, so onClick of the new
			// view acts on the next question.
			View nextView = getView(iCurrentIndex + 1);
			pushView(nextView, false);
		}
	}
	
	/**
	 * A frame that watches drags over its first child, a Gallery, and scrolls that child by hand
	 * while still letting the touch events through.
	 */
	private static class FlippingCategoriesContainer extends FrameLayout {
		private final Handler uiHandler;
		private float lastX;
		
		public FlippingCategoriesContainer(Context context, Handler uiHandler) {
			super(context);
			this.uiHandler = uiHandler;
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			Gallery g = (Gallery)getChildAt(0);
			if(g != null) {
				// After every measure, the Gallery receives the container's measured width through
				// setOffscreenPrefetchXDetla.
				g.setOffscreenPrefetchXDetla(getMeasuredWidth());
			}
		}
		
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			
			// Down records x; each move scrolls by the change since the last event (x 100 then 130
			// scrolls by 30); up or cancel lets the Gallery settle with scrollIntoSlots.
			switch(ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastX = ev.getX();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				{
					Gallery g = (Gallery)getChildAt(0);
					g.scrollIntoSlots();
				}
					
					break;
				case MotionEvent.ACTION_MOVE: 
				{
					Gallery g = (Gallery)getChildAt(0);
					g.trackMotionScroll((int)(ev.getX() - lastX));
					lastX = ev.getX();
				}
					break;
			}
			// Returning false means the container never takes the gesture, so its children still
			// receive every event.
			return false;
		}
		
		@Override
		protected void onDetachedFromWindow() {
			// clear the header's right button once this container is no longer shown
			RhythmUtils.sendSetHeaderRightButton(uiHandler, null);
		}
	}
}
