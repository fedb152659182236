/*
 * Collects a player's name for a ranking entry. setRecord must run before the form is used, since
 * it creates the name field that commandAction reads; it shows the rank and score, plus the
 * formatted time when BrickEngine.mode is not 0. On OK the entry is inserted at the stored rank
 * and the game finishes with true; on cancel it finishes with false.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class HighScoreForm extends Form implements CommandListener
{
	private final Command	cancelCommand	= new Command( "取消", Command.EXIT, 1 );
	private final Command	okCommand		= new Command( "确定", Command.OK, 1 );

	private int	score ;
	
	private int	rank ;

	private static final String[]	labels	=
	{ "做得好！", "名字", "手机号码", "你的得分： ", "你的时间记录：", "不能上传分数。\n在你上传分数或进入排行榜前十名之前 请确保你的java设置正确。如果你需要任何帮助请浏览 java.support.example 或拨打服务热线 00000000", "你的排名: " };

	private TextField	nameField;
	
	HighScoreForm()
	{
		super( labels[0] );
		addCommand( okCommand );
		addCommand( cancelCommand );
		setCommandListener( this );
	}

	public final void commandAction( Command c, Displayable d )
	{
		if( c == okCommand )
		{
			String name = nameField.getString();
			if( BrickEngine.mode == 0 )
			{
				BrickEngine.insertRanking( rank , name , score );
			}
			else
			{
				// Outside mode 0 the inserted score comes from computeScore, not the stored score.
				BrickEngine.insertRanking( rank , name , BrickEngine.computeScore() );
			}
			BrickEngine.finishGame( true );
		}
		if( c == cancelCommand )
		{
			BrickEngine.finishGame( false );
		}
	}

	//排行
	public final void setRecord( int rank , String playerName, int playerScore )
	{
		this.rank = rank ;
		score = playerScore;
		nameField = new TextField( labels[1], playerName, 20, TextField.ANY );
		if( BrickEngine.mode == 0 )
		{
			append( labels[6] + this.rank  + "\n" + labels[3] +  score);
		}
		else
		{
			append( labels[6] + this.rank  + "\n" + labels[4] +  BrickEngine.formatTime() + "\n" + labels[3] +  score);
		}
		
		append( nameField );
	}
}
