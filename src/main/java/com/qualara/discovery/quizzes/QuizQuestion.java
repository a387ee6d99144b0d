/*
 * Holds one quiz question, built either step by step from SAX events or read back from a binary
 * stream. The Attributes constructor takes the id, display type and selection limits from the
 * question element. The holder then forwards nested events to startElement, characters and
 * endElement. These collect the question text, the correct and incorrect messages, the information
 * text (kept as answerText) and the options in StringBuilders, until endElement returns true at
 * the closing question tag. writeSerialized and the DataInputStream constructor share one field
 * order, so a change to one must be matched in the other.
 */
package com.qualara.discovery.quizzes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class QuizQuestion {

    private static final String TAG_QUESTION = "question";
    private static final String TAG_TEXT = "text";
    private static final String TAG_CORRECT_MESSAGE = "correct_message";
    private static final String TAG_INCORRECT_MESSAGE = "incorrect_message";
    private static final String TAG_OPTION = "option";
    private static final String TAG_INFORMATION = "information";

    private static final String ATTR_ID = "id";
    private static final String ATTR_DISPLAY_TYPE = "display-type";
    private static final String ATTR_MAX_SELECTABLE = "max-select";
    private static final String ATTR_MIN_SELECTABLE = "min-select";
    private static final String ATTR_MIN_PROMPT = "min-prompt";
    private static final String ATTR_IS_CORRECT_ANSWER = "correct";

    private static final String ANSWER_IS_CORRECT = "true";

    private String id;
    private String displayType;
    private int maxSelectable;
    private int minSelectable;
    private int minPrompt;
    private String questionText;
    private String correctMessage;
    private String incorrectMessage;
    private String answerText;
    private ArrayList<QuizChoice> choices;
    private QuizChoice currentChoice;
    private StringBuilder currentChoiceTextBuilder;

    private boolean inInformationElement;

    private StringBuilder informationBuilder;
    private StringBuilder textBuilder;
    private StringBuilder correctBuilder;
    private StringBuilder incorrectBuilder;

    /**
     * Any limit that is missing or not numeric stays 0, because parse errors are swallowed. For
     * example, max-select="3" gives 3, while "three" or no attribute gives 0.
     */
    public QuizQuestion( Attributes attr )
    {
        this.id = attr.getValue( ATTR_ID );
        this.displayType = attr.getValue( ATTR_DISPLAY_TYPE );
        this.choices = new ArrayList<QuizChoice>();
        this.currentChoice = null;
        this.currentChoiceTextBuilder = null;
        this.minSelectable = 0;
        String minSel = attr.getValue( ATTR_MIN_SELECTABLE );
        if( minSel != null )
        {
            try {
                minSelectable = Integer.parseInt( minSel );
            } catch( Exception ex ) {}
        }
        this.maxSelectable = 0;
        String maxSel = attr.getValue( ATTR_MAX_SELECTABLE );
        if( maxSel != null )
        {
            try {
                maxSelectable = Integer.parseInt( maxSel );
            } catch( Exception ex ) {}
        }
        this.minPrompt = 0;
        String minPro = attr.getValue( ATTR_MIN_PROMPT );
        if( minPro != null )
        {
            try {
                this.minPrompt = Integer.parseInt( minPro );
            } catch( Exception ex ) {}
        }
    }

    /**
     * Reads fields in exactly the order writeSerialized writes them. Because nulls were written as
     * "", string fields come back as "" and never as null. The choice count read here sets how
     * many QuizChoice records are read next.
     */
    public QuizQuestion( DataInputStream dis ) throws IOException
    {
        this.id = dis.readUTF();
        this.displayType = dis.readUTF();
        this.minSelectable = dis.readInt();
        this.maxSelectable = dis.readInt();
        this.minPrompt = dis.readInt();
        this.questionText = dis.readUTF();
        this.correctMessage = dis.readUTF();
        this.incorrectMessage = dis.readUTF();
        this.answerText = dis.readUTF();
        int numChoices = dis.readInt();
        this.choices = new ArrayList<QuizChoice>();
        for( int i = 0; i < numChoices; i++ )
        {
            QuizChoice qc = new QuizChoice( dis );
            this.choices.add( qc );
        }
    }

    public String getId()
    {
        return this.id;
    }
    
    public String getDisplayType()
    {
        return this.displayType;
    }

    public int getMaxSelectable()
    {
        return this.maxSelectable;
    }
    
    public int getMinPrompt()
    {
        return this.minPrompt;
    }
    
    public int getMinSelectable()
    {
        return this.minSelectable;
    }

    public String getAnswerText()
    {
        return this.answerText;
    }
    
    public String getCorrectMessage()
    {
        return this.correctMessage;
    }

    public String getIncorrectMessage()
    {
        return this.incorrectMessage;
    }

    public String getQuestionText()
    {
        return this.questionText;
    }
    
    /**
     * An index out of range returns null instead of throwing.
     */
    public QuizChoice getChoice( int index )
    {
        return ( index >= 0 && index < this.choices.size() ) ? this.choices.get( index ) : null;
    }

    public int getNumChoices()
    {
        return this.choices.size();
    }
    
    /**
     * A text element is taken only outside an option, that is while currentChoice is null. Inside
     * information it starts the information builder; anywhere else it starts the question text
     * builder.
     */
    protected void startElement( String localName, String name, Attributes attr )
    {
        if( localName.equals( TAG_TEXT ) && currentChoice == null )
        {
            if( inInformationElement )
            {
                informationBuilder = new StringBuilder();
            }
            else
            {
                textBuilder = new StringBuilder();
            }
        }
        else if( localName.equals( TAG_CORRECT_MESSAGE ) )
        {
            correctBuilder = new StringBuilder();
        }
        else if( localName.equals( TAG_INCORRECT_MESSAGE ) )
        {
            incorrectBuilder = new StringBuilder();
        }
        else if( localName.equals( TAG_OPTION ) )
        {
            // The choice is correct only when the correct attribute equals "true", ignoring case;
            // its text is attached when the option closes.
            currentChoiceTextBuilder = new StringBuilder();
            String strId = attr.getValue( ATTR_ID );
            String isCorrect = attr.getValue( ATTR_IS_CORRECT_ANSWER );
            boolean bIsCorrect = false;
            if( isCorrect != null && isCorrect.equalsIgnoreCase( ANSWER_IS_CORRECT ) )
            {
                bIsCorrect = true;
            }
            currentChoice = new QuizChoice( strId, bIsCorrect, null );
        }
        else if( localName.equals( TAG_INFORMATION ) )
        {
            inInformationElement = true;
        }
    }
    
    /**
     * Text goes to only one builder, the first non-null one in a fixed order. This works only
     * because each builder is set back to null when its element closes. Text outside any open
     * element, such as whitespace between </text> and <option>, is dropped.
     */
    protected void characters( char[] ch, int start, int length )
    {
        if( textBuilder != null )
        {
            textBuilder.append( ch, start, length );
        }
        else if( correctBuilder != null )
        {
            correctBuilder.append( ch, start, length );
        }
        else if( incorrectBuilder != null )
        {
            incorrectBuilder.append( ch, start, length );
        }
        else if( currentChoiceTextBuilder != null )
        {
            currentChoiceTextBuilder.append( ch, start, length );
        }
        else if( informationBuilder != null )
        {
            informationBuilder.append( ch, start, length );
        }
        
    }

    // We return true when the </question> element is found.
    protected boolean endElement( String localName, String name )
    {
        boolean isQuestionEnd = false;
        // Each close expects its matching start to have created the builder; a close with no
        // matching start would throw NullPointerException.
        if( localName.equals( TAG_TEXT ) && currentChoice == null )
        {
            if( inInformationElement )
            {
                // The information text is stored as answerText, not as the question text.
                answerText = informationBuilder.toString();
                informationBuilder = null;
            }
            else
            {
                questionText = textBuilder.toString();
                textBuilder = null;
            }
        }
        else if( localName.equals( TAG_CORRECT_MESSAGE ) )
        {
            correctMessage = correctBuilder.toString();
            correctBuilder = null;
        }
        else if( localName.equals( TAG_INCORRECT_MESSAGE ) )
        {
            incorrectMessage = incorrectBuilder.toString();
            incorrectBuilder = null;
        }
        else if( localName.equals( TAG_OPTION ) )
        {
            // Choices are added when their option closes, so getChoice indexes follow document
            // order.
            currentChoice.setChoiceText( currentChoiceTextBuilder.toString() );
            this.choices.add( currentChoice );
            currentChoice = null;
            currentChoiceTextBuilder = null;
        }
        else if( localName.equals( TAG_INFORMATION ) )
        {
            inInformationElement = false;
        }
        else if( localName.equals( TAG_QUESTION ) )
        {
            // The caller treats true as the end of this question; every other element returns
            // false.
            isQuestionEnd = true;
        }
        return isQuestionEnd;
    }
    
    /**
     * Nulls are written as "" because writeUTF cannot take null. A string whose modified UTF-8
     * encoding exceeds 65535 bytes makes writeUTF throw UTFDataFormatException.
     */
    public void writeSerialized( DataOutputStream out ) throws IOException
    {
        out.writeUTF( id != null ? id : "" );
        out.writeUTF( displayType != null ? displayType : "" );
        out.writeInt( minSelectable );
        out.writeInt( maxSelectable );
        out.writeInt( minPrompt );
        out.writeUTF( questionText != null ? questionText : "" );
        out.writeUTF( correctMessage != null ? correctMessage : "" );
        out.writeUTF( incorrectMessage != null ? incorrectMessage : "" );
        out.writeUTF( answerText != null ? answerText : "" );
        out.writeInt( choices.size() );
        for( int i = 0; i < choices.size(); i++ )
        {
            QuizChoice qc = choices.get( i );
            qc.writeSerialized( out );
        }
    }
}
