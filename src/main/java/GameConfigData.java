/*
 * Holds the game's fixed text, layout metrics and lookup tables as static fields, with no methods.
 * It covers story, about, ending, quest, help and menu strings, party and skill tables, and shop
 * and crafting item-id lists. Screen metrics are derived from the small system font when the class
 * first loads. The item, skill and monster name arrays start null until filled at start-up, and
 * helpSeenFlags starts all zero.
 */
import javax.microedition.lcdui.Font;

public class GameConfigData {
	static final String[] storyTextLines = {
		"大败马谡的魏将张郃，",
		"来到了魏国境内的无名",
		"小村！突然出现的修仙",
		"者也打破了原本的平静",
		"请收集各种材料和灵石",
		"制作独一无二的神兵！",
		"操作说明：",
		"左软键/数字5/中键/*键:确定",
		"方向键/2/8/4/6：方向",
		"右软键/#键：返回/菜单"
	};

	static final String[] aboutTextLines = {
		"关于",
		"游戏名称：",
		"古剑缥缈录-寻仙记",
		"发行商：星海游戏",
		"提供商：星海游戏",
		"客服电话：010-55500000",
		"客服信箱：",
		"help@support.example",
		"公司网站：",
		"www.publisher.example"
	};

	static final String[] endingTextLines = { "完", "谢谢支持！" };

	/**
	 * Holds 50 entries; the first and last five are the placeholder "无", and indices 3 and 4 carry
	 * the same text, so different indices can show one line.
	 */
	static final String[] questLogTexts = {
		"无",
		"去无名山采浆果",
		"浆果采好了，回到张家",
		"干掉无名山脚的黑妖虎",
		"干掉无名山脚的黑妖虎",
		"回无名村找药师",
		"回家看看爹",
		"前往无名山历练",
		"带琴月岚回家看看",
		"前往无名山顶",
		"受了重伤，马上回家",
		"去蜀道探听消息",
		"在蜀道找人打探消息",
		"在苍劲岭寻找黑虎妖王",
		"回蜀道找打造师",
		"前往苍劲岭收集材料",
		"回蜀道找打造师",
		"前往苍劲岭的秘窟",
		"进入秘窟，继续探索",
		"回无名村找爹",
		"回蜀道找打造师",
		"回到秘窟，进入洞中天",
		"打败清虚子",
		"回到蜀道",
		"前往蜀道西北方的冰宫",
		"搜索冰宫",
		"回到无名村",
		"回到无名村",
		"打败熔岩獣",
		"前往秘窟中的隔世洞穴",
		"前往无名山修复法阵",
		"前往冰宫消灭召唤兽",
		"消灭异界召唤兽青鸾",
		"回到无名村",
		"前往蜀道西方的流火岛",
		"回到张家",
		"前往冰宫，使用秘宝",
		"前往流火岛",
		"击败魏延",
		"回到蜀道",
		"回到张家",
		"去蜀道西南方的木门道",
		"消灭奔雷獣",
		"回到张家",
		"在木门道消灭女法师",
		"无",
		"无",
		"无",
		"无",
		"无"
	};

	/**
	 * Seventeen entries; several reuse a base name with a numeric suffix, so the displayed string
	 * alone does not tell entries apart.
	 */
	static final String[] characterNames = {
		"张铸",
		"琴月岚",
		"虎虎",
		"魏延",
		"清虚子",
		"诸葛亮",
		"张父",
		"黄月英",
		"张铸11",
		"张铸12",
		"张铸13",
		"琴月岚11",
		"琴月岚12",
		"虎虎11",
		"虎妖傀儡",
		"大法师",
		"虎妖傀儡11"
	};

	static final String[] anyKeyPromptText = { "请按任意键继续" };

	/**
	 * Not final, so other code can change the party limit at run time.
	 */
	static int maxPartySize = 3;

	/**
	 * In MIDP, face 0 and style 0 are the system face and plain style; size 8 is SIZE_SMALL and 16
	 * is SIZE_LARGE.
	 */
	static final Font smallFont = Font.getFont(0, 0, 8);
	static final Font largeFont = Font.getFont(0, 0, 16);
	/**
	 * Both metrics are narrowed to byte, so they must stay at 127 or below to survive the cast;
	 * the full-width character 正 measures one CJK cell.
	 */
	static final byte fontHeight = (byte)smallFont.getHeight();
	static final byte charWidth = (byte)smallFont.charWidth('正');
	/**
	 * Equals fontHeight plus 2; for a 12-pixel font that is 14.
	 */
	static final byte paddedLineHeight = (byte)(4 + fontHeight - 2);

	/**
	 * Each index pairs an x step with a y step: 0 is up (y minus 1), 1 right, 2 down, 3 left,
	 * since screen y grows downward.
	 */
	static final byte[] dirDeltaX = { 0, 1, 0, -1 };
	static final byte[] dirDeltaY = { -1, 0, 1, 0 };

	/**
	 * Three separate arrays with identical values, so changing one hero's entry leaves the other
	 * two untouched.
	 */
	static final byte[] hero0SkillActions = { 6, 8, 10, 12, 14, 16 };
	static final byte[] hero1SkillActions = { 6, 8, 10, 12, 14, 16 };
	static final byte[] hero2SkillActions = { 6, 8, 10, 12, 14, 16 };

	/**
	 * Fits as many whole cells as 210 pixels allow, then centres that block in 240: with charWidth
	 * 12, charsPerRow is 17, the block is 204 wide and marginX is 18.
	 */
	static final int charsPerRow = 210 / charWidth;
	static final int marginX = (240 - charsPerRow * charWidth) / 2;
	/**
	 * Leaves room for two text lines above y 306; with fontHeight 12 this gives 282.
	 */
	static final int dialogTextY = 306 - fontHeight * 2;

	static final byte[] eventRecordSizes = {
		15, 16, 7, 9, 7, 7, 7, 7,
		9, 12, 10, 9, 17, 6, 12, 10,
		5, 5, 11, 14, 6, 17, 13, 6
	};

	/**
	 * One shared zero-length array, so callers can hand back an empty result without allocating.
	 */
	public static final byte[] EMPTY_BYTES = new byte[0];

	/**
	 * Each glyph table has 86 entries; glyphMapVariantA differs from glyphMapPrimary only at index
	 * 77, while glyphMapVariantB holds the same values as glyphMapPrimary in a separate array.
	 */
	public static final byte[] glyphMapPrimary = {
		11, 10, 1, 25, 16, 6, 8, 21, 2, 3, 4, 24, 5, 22, 23, 7,
		12, 13, 9, 17, 18, 15, 14, 19, 20, 15, 19, 12, 12, 13, 13, 13,
		0, 0, 27, 26, 28, 29, 15, 19, 19, 19, 19, 19, 19, 19, 19, 19,
		19, 19, 19, 19, 19, 19, 19, 20, 20, 20, 20, 20, 20, 20, 20, 20,
		20, 20, 20, 20, 20, 20, 20, 16, 26, 17, 18, 15, 14, 30, 12, 12,
		12, 12, 12, 12, 19
	};

	public static final byte[] glyphMapVariantA = {
		11, 10, 1, 25, 16, 6, 8, 21, 2, 3, 4, 24, 5, 22, 23, 7,
		12, 13, 9, 17, 18, 15, 14, 19, 20, 15, 19, 12, 12, 13, 13, 13,
		0, 0, 27, 26, 28, 29, 15, 19, 19, 19, 19, 19, 19, 19, 19, 19,
		19, 19, 19, 19, 19, 19, 19, 20, 20, 20, 20, 20, 20, 20, 20, 20,
		20, 20, 20, 20, 20, 20, 20, 16, 26, 17, 18, 15, 14, 5, 12, 12,
		12, 12, 12, 12, 19
	};

	public static final byte[] glyphMapVariantB = {
		11, 10, 1, 25, 16, 6, 8, 21, 2, 3, 4, 24, 5, 22, 23, 7,
		12, 13, 9, 17, 18, 15, 14, 19, 20, 15, 19, 12, 12, 13, 13, 13,
		0, 0, 27, 26, 28, 29, 15, 19, 19, 19, 19, 19, 19, 19, 19, 19,
		19, 19, 19, 19, 19, 19, 19, 20, 20, 20, 20, 20, 20, 20, 20, 20,
		20, 20, 20, 20, 20, 20, 20, 16, 26, 17, 18, 15, 14, 30, 12, 12,
		12, 12, 12, 12, 19
	};

	/**
	 * This shares its seven-row index with craftableItemIds. Each row is filled in exactly one of
	 * the two tables.
	 */
	public static short[][] shopStockIds = {
		new short[]{1,16,31,41,42,52,53,63,64,72,80,85,90},
		new short[]{96,97,98,99,104},
		new short[0],
		new short[0],
		new short[0],
		new short[0],
		new short[]{118,119,120,121,122,123,124,126,125,129,127,128}
	};

	/**
	 * Rows 2 and 4 both list ids 43 to 50 and 65 to 70, so one id can appear under two row
	 * indices.
	 */
	public static short[][] craftableItemIds = {
		new short[0],
		new short[0],
		new short[]{32,33,34,35,36,37,38,39,43,44,45,46,47,48,49,50,65,66,67,68,69,70},
		new short[]{17,18,19,20,21,22,23,24,25,26,27,28,54,55,56,57,58,59,60,61,73,74,75,76,77,78},
		new short[]{2,3,4,5,6,7,8,9,10,11,12,13,43,44,45,46,47,48,49,50,65,66,67,68,69,70},
		new short[]{81,82,83,84,86,87,88,89,91,92,93,94,100,101,102,103,105,106,115,116,117,130,131,132,133,134,135,136,137,138,139,140,141,142,143,144,145},
		new short[0]
	};

	/**
	 * MonsterRecord.loadData fills the first five from /text.bin at start-up. menuLabelsF is never
	 * assigned and stays null.
	 */
	public static String[] itemNames;
	public static String[] itemDescriptions;
	public static String[] skillNames;
	public static String[] skillDescriptions;
	public static String[] monsterNames;
	public static String[] menuLabelsF;

	/**
	 * Packed 0xRRGGBB values: red at index 0, black at 1, white at 2.
	 */
	static final int[] colorPalette = { 0xff0000, 0x000000, 0xffffff };

	static final String[] optionsMenuLabels = {
		"存储游戏进度",
		"读取之前的游戏进度",
		"设置音效开关",
		"查看游戏的帮助文字",
		"退出到游戏主菜单"
	};

	static final String[] partyMenuLabels = {
		"查看我方队友属性状态",
		"查看并更换队友的装备",
		"查看并使用拥有的物品",
		"查看角色当前的法术",
		"用灵石为装备提升属性",
		"查看当前任务日志",
		"存取档案"
	};

	/**
	 * Ten topics, each an array of pages; page j of topic i pairs with helpTitleTexts[i][j], so
	 * both arrays must keep the same row count and row lengths (three pages for topics 1 and 2,
	 * two for topics 5 and 9, one elsewhere).
	 */
	static final String[][] helpBodyTexts = {
		{"在商城中，可以任君挑选更强大的功能。点击商城中的选项可查看说明。"},
		{
			"生命：值为0时角色死亡。法力：使用法术消耗法力。力量：决定普通攻击，物理技能的攻击力。体魄：能减少一切的伤害。智力：影响物品的恢复效果，法术技能的攻击力。",
			"敏锐：决定命中率和暴击后的伤害值。速度：决定出手顺序和回避率。幸运：决定暴击率和物品掉落率。",
			"经验值：达到一定值之后角色升一级。LV：角色当前等级。当有其他角色加入时，可以用“左”、“右”键查看其他角色的状态。"
		},
		{"武器：分为主力量和主智力两种类型。（可以镶嵌）盔甲：分为主生命和主防御两种类型。（可以镶嵌）靴子：增加敏锐、速度和幸运。","饰品：分为攻击、防御和辅助三种类型。装备通过锻造可以升级为更强力的装备，在第一次锻造时请选定好装备类型的升级路线，这是无法改变的！",
		"请注意装备需要放在包裹中（不能穿戴）才能进行锻造！所有的装备都有需求等级！角色等级达不到装备需求时，装备是无法穿戴的！"},
		{"可分类查看我方队员已经穿戴的装备和拥有的所有物品，并可以使用药品恢复生命和法力值。如果获得永久提升属性的稀有药品，请马上使用。"},
		{"可查看我方角色当前的法术，并可以使用治疗型法术恢复队友的生命值。攻击法术分为群体和单体，物理、法术和特殊类型的攻击！使用任何法术都将消耗法力值。"},
		{
			"所有的灵石都能被镶嵌在武器或盔甲之中，而被镶嵌的武器或盔甲的属性将得到大大提升。请注意：武器或盔甲需要放在包裹中（不能穿戴）才能进行镶嵌！",
			"每件装备的镶嵌容量都是有限的！低级的灵石可以通过锻造合成属性更好的高级灵石（共三级）！"
		},
		{"对单一目标进行普通攻击，不消耗法力值。力量属性将决定伤害值。"},
		{"在战斗中，可使用攻击型法术攻击敌人，它分为物理、法术和特殊攻击。也可使用治疗型法术恢复队友的生命。使用任何法术都需要消耗法力值。"},
		{"在战斗中，可使用药品增加我方角色的属性。包括恢复生命和法力值，增加属性上限，复活我方队友等等。"},
		{
			"在战斗中，若角色生命值低至0时，该角色会战败倒地，将不能参加战斗！如果我方全体都战败，则游戏结束！",
			"在有角色倒地时，若有其他角色可以行动，请及时对倒地角色使用复活药品！若不复活倒地角色，仍旧能战斗胜利，该角色也能在战斗结束时自动复活！"
		}
	};

	/**
	 * Repeats each title once per page so every row matches the length of its body row.
	 */
	static final String[][] helpTitleTexts = {
		{"介绍-短代商城"},
		{"介绍说明-角色状态","介绍说明-角色状态","介绍说明-角色状态"},
		{"介绍说明-装备","介绍说明-装备","介绍说明-装备"},
		{"介绍说明-物品"},
		{"介绍说明-法术"},
		{"介绍说明-镶嵌","介绍说明-镶嵌"},
		{"战斗说明-攻击"},
		{"战斗说明-法术"},
		{"战斗说明-药品"},
		{"战斗说明-角色死亡","战斗说明-角色死亡"}
	};

	/**
	 * One flag per help topic, ten in all like helpTitleTexts; not final and all zero at load, so
	 * its contents can be set at run time.
	 */
	static byte[] helpSeenFlags = {
		0, 0, 0, 0, 0,
		0, 0, 0, 0, 0
	};
}
