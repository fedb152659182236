/**
 * Holds shared static tables and texts: step values, two drop interval tables, button and menu
 * labels, a first goal value, the about text and four side frame widths. Only some fields are
 * final, and even final arrays keep changeable contents.
 */
public final class GameData
{
	public static final byte[] moveSteps = { 0, 2, 100, 127 };
	public static byte[] challengeDropIntervals = { 110, 90, 70, 40, 20, 10, 5 };
	public static byte[] dropIntervals = { 100, 90, 70, 60, 50, 30, 30, 20, 10, 5 };

	//按钮标签
	public static final String[] buttonLabels =
	{
		"返回",
		"确定",
		"下一页",
		"菜单",
	};

	public static final String[] menuLabels =
	{
		"开始游戏",
		"帮助",
		"音效：开",
		"高分榜",
		"关于",
		"退出游戏",
		"继续游戏",
		"回主菜单",
		"普通模式",
		"挑战模式",
		"音效：关",
		"(无)",
		"读取中......",
		"下一页",
		"游戏介绍",
		"按键控制和道具说明",
		"规则说明",
		"排名",
		"名称",
		"得分",
		"时间",
		"你输了！",
		"恭喜过关！",
	};
	public static int firstGoal = 5000;
	//关于信息
	public static String aboutText =  "示例发行\n客服电话：\n(000)00000000\n客服邮箱：\nservice@publisher.example\n更多资讯请登陆\nwww.publisher.example" ;
	public static final byte[] sideFrameWidths = { 45, 48, 52, 41 };
	
}
