/*
 * Keeps a five-entry local high-score table in a record store, lets the player enter a name for a
 * new high score, and posts the score to a web service and shows the online chart. Public entry
 * points submitScore and showScores set the starting state and start a background thread running
 * run. That thread polls the input fields that keyPressed, pointerPressed and the name form's
 * commandAction fill in, and it changes state among the list, name entry, posting, loading and
 * online-chart screens. paint draws whichever screen state selects, and httpPost does the blocking
 * network calls from inside run.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

//游戏排行榜的显示类
public final class HighScoreCanvas extends Canvas implements Runnable, CommandListener {
	//行的高度
	public int rowHeight =40;//列表中每一行的高度
	/**
	 * The service paths are relative: httpPost appends each one to either the gateway address or
	 * the score host.
	 */
	public String scorePostPath ="/scoreuppost/recvGS.aspx";
	public String signupPath ="/scoreuppost/signup.aspx";//注册用户用
	public String chartPath ="/scoreuppost/chart.aspx";//得到玩家排行
	public boolean onlineMode = false;
	public Display display;
	public Displayable previous;//返回游戏用
	public TextField nameField;
	public int width, height;
	/**
	 * 1-based slot of a new score in names/scores; names.length + 1 means the score did not place.
	 */
	public int insertIndex;
	public int entryCount = 5;//网络排名当前的条目数
	public int rowsPerPage ;//每页最多显示个数
	public int scrollX = 0;
	public int highlightColor =  0xcbd8f2;
	public String playerName;
	/**
	 * A base-36 string of a non-negative random long, so each device gets its own password. The
	 * constructor replaces it with the stored value once record 2 exists.
	 */
	public String playerPass = Long.toString(new Random().nextLong() >>> 1, 36);//每台手机自己的密码，首次保存后从记录读回
	public int gameId;
	public int score;
	public int maxEntries = 5;//本地排名最多显示的总个数
	public String[] names = new String[maxEntries];//本地排名的用户名
	public String[] scores = new String[maxEntries];//本地排名的用户分数
	public Command okCommand = new Command("确定",Command.BACK,1);
	public Command cancelCommand = new Command("取消",Command.BACK,1);
	public Form nameForm;
	// 记录用户在网络排名页面上点击确定键的返回时返回到哪一个状态
	public int returnState =0 ;
	public boolean uploadMode = true;//本地排名中用，是否有资格上传成绩
	public int gameAction, keyCode, pointerX, pointerY;   // user input
	/**
	 * Cleared only by the back action on the local list, which ends run's loop.
	 */
	public boolean running = true;//本地与网络排名使用同一函数运行
	public int cursor = 0;             // currently highlighted table row
	public int page = 0;               // currently displayed table page
	public int topCount = 5;//网络排名最多显示的总个数
	public int tick = 0;                 // timer tick
	private final static int   UPDOWN_BUTTON_OFFSET = 4;
	private final static int   UPDOWN_BUTTON_LENGTH = 8;//按钮的大小
	public int    state = 0;  // current UI state
	final private static int HIGHSCORE  = 0;
	final private static int INPUTNAME  = 1;
	final private static int POSTING    = 2;
	final private static int LOADINGNET = 3;
	final private static int NETSCORE   = 4;
	/**
	 * Flat triples of rank, name and score from the chart reply, or three lines of message text
	 * when there is nothing to list or the request failed.
	 */
	public String[] onlineEntries;
	public boolean useLocalHost = true;
	public String requestBody;

	public HighScoreCanvas(Display display, Displayable previous) {
		this.display = display;
		this.previous = previous;
		setFullScreenMode(true);
		width  = getWidth();
		// Example: a screen height of 300 gives height 320 and (320 - 60) / 40 = 6 rows per page;
		// the clamp below keeps later divisions by rowsPerPage from dividing by zero.
		height = getHeight()+20;
		rowsPerPage = (height - 60) / rowHeight;
		if(rowsPerPage == 0) rowsPerPage = 1;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("score_send", true);
			int entryCount = store.getNumRecords();
			// Record layout on first run: 1 = player name, 2 = password, 3..12 = name/score pairs
			// (name at 2i+3, score at 2i+4), and 13 = one byte per string giving its length.
			if (entryCount <= 0) {
				//第1条默认名,第2条为密码
				playerName = "YourName";
				byte[] b1 = playerName.getBytes();
				store.addRecord(b1, 0, b1.length);
				byte[] b2 = playerPass.getBytes();
				store.addRecord(b2, 0, b2.length);
				//默认的名字和分数
				for (int i = 0; i < names.length; i++) {
					names[i] ="empty";
				}
				for (int i = 0; i < scores.length; i++) {
					scores[i] ="0";
				}

				for (int i = 0; i < names.length; i++) {
					byte[] bytes1 = names[i].getBytes();
					store.addRecord(bytes1, 0, bytes1.length);
					byte[] bytes2 = scores[i].getBytes();
					store.addRecord(bytes2, 0, bytes2.length);
				}

				// Lengths are cast to byte, so each stored string is assumed to be under 128
				// characters.
				byte[] b = new byte[names.length * 2+2];
				b[0] = (byte)playerName.length();
				b[1] = (byte)playerPass.length();
				for (int i = 0; i < names.length; i++) {
					b[i * 2+2] = (byte) names[i].length();
					b[i * 2 + 1+2] = (byte) scores[i].length();
				}
				store.addRecord(b, 0, b.length);

			} else {
				// 最后一条记录保存各字符串的长度
				byte[] lengths = store.getRecord(names.length * 2+3);
				byte nl = lengths[0];
				//取得名字
				byte[] b = store.getRecord(1);
				playerName =new String(b);
				playerName =playerName.substring(0, nl);
				// 取得密码
				b = store.getRecord(2);
				playerPass = new String(b).substring(0, lengths[1]);

				for (int i = 0; i < names.length; i++) {
					b = store.getRecord(i * 2 + 3);
					names[i] = new String(b);
					names[i] = names[i].substring(0 , lengths[2+i*2]);
					//取得第i项的分数
					b = store.getRecord(i * 2 + 1 + 3);
					scores[i] = new String(b);
					scores[i] = scores[i].substring(0 , lengths[2+i*2+1]);
				}
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			//记录损坏时未读到的项用默认值
			if (playerName == null) playerName = "YourName";
			for (int i = 0; i < names.length; i++) {
				if (scores[i] == null) {
					names[i] = "empty";
					scores[i] = "0";
				}
			}
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Starts the loop thread first and then picks the state, so the first tick may run before
	 * state is set to INPUTNAME.
	 */
	public final void submitScore(int gameId, int score) {
		cursor = 0;
		page = 0;
		tick = 0;
		this.state = HIGHSCORE;
		this.gameId = gameId;
		this.score = score;
		running = true;
		new Thread(this).start();
		insertIndex = names.length + 1;
		// 决定插入位置
		//里面从后往前顺序比较，如果碰到比前面的大就写入前面
		for (int i = names.length; i > 0; --i) {
			if (score > Integer.parseInt(scores[i - 1])) {
				insertIndex = i;
			}
		}

		// 如果需要插入分数
		if (insertIndex != names.length + 1) {
			state = INPUTNAME;
			page = 0;
			uploadMode = true;
		} else {
			state = HIGHSCORE;
		}

		display.setCurrent(this);
	}

	public final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
	}

	public final void pointerReleased(int x, int y) {
	}

	public final void showScores(int gameId) {
		this.gameId = gameId;
		cursor = 0;
		page = 0;
		tick = 0;
		this.state = HIGHSCORE;
		uploadMode = false;
		running = true;
		new Thread(this).start();
		display.setCurrent(this);
	}

	public final void paint(Graphics g) {
		// 清除画布

			g.setColor(0x8396c3);
			g.fillRect(0, 0, width, height+20);//透出上下有一个空行的背景色
			g.setColor(0);
		switch (state) {
			case HIGHSCORE:
			// draw list of names and scores
			g.setColor(highlightColor);
			g.drawString("本地积分榜", width / 2, UPDOWN_BUTTON_OFFSET, Graphics.TOP | Graphics.HCENTER);
			
			// Local rows are fixed at five (indices 0–4); only those that fall on the current page
			// are drawn.
			for (int i = page * rowsPerPage; i < 5 && i < page * rowsPerPage + rowsPerPage; i++) {
					g.setColor(highlightColor);
					g.fillRect(5, 32 + (i - page * rowsPerPage) * rowHeight, width-10, rowHeight - 4);
				g.setColor( 0x122C71);
				g.drawRect(5, 32 + (i - page * rowsPerPage) * rowHeight, width - 10, rowHeight - 4);
				// 显示排名
				g.setColor(0);
				g.drawString((i + 1) + "", 8, 39 + (i - page * rowsPerPage) * rowHeight, Graphics.TOP | Graphics.LEFT);
				// 显示用户名和分数
				g.setColor(0);
				g.drawString(names[i], width / 2 + 7, 34 + (i - page * rowsPerPage) * rowHeight, Graphics.TOP | Graphics.HCENTER);
				g.drawString(scores[i], width / 2 + 7, 32 + rowHeight/2 + (i - page * rowsPerPage) * rowHeight, Graphics.TOP | Graphics.HCENTER);
				
			}

			if (page > 0) drawUpDownButton(width / 2, 23 + tick % 3, g, true);
			// The last page index is 4 / rowsPerPage. For example, two rows per page give pages 0,
			// 1 and 2.
			if (page < 4 / rowsPerPage) drawUpDownButton(width / 2, 20 + rowsPerPage*40 + 16 - tick % 3, g, false);

			if (uploadMode) {
				drawButton(width - 25, (height) - 22, "上传", g);
			} else {
				drawButton(width - 25, (height) - 22, "查看", g);
			}
			drawButton(25, height - 22, "返回", g);
			break;
		case INPUTNAME:
			g.drawString("高分！", 20, 10, Graphics.TOP | Graphics.LEFT);
			g.drawString("请输入姓名:", 20, 30, Graphics.TOP | Graphics.LEFT);
			// 初始时光标在用户名输入区
			if (cursor == 0) {
				g.setColor(0xF8F8F8);
				g.fillRect(5, 50,width-10, 20);
			} else {
				g.setColor(0xCBD8F2);
				g.fillRect(5, 50,width-10, 20);
			}
			// 绘制按钮
			drawButton(width - 25, height - 22, "确定", g);
			drawButton(25, height - 22, "取消", g);
			// 显示用户名
			g.setColor(0);
			g.drawString(playerName, width / 2, 50, Graphics.TOP | Graphics.HCENTER);
			break;
		case POSTING:
			// 显示正在上传中
			g.drawString("正在上传成绩", width / 2, height / 2 - 30, Graphics.TOP | Graphics.HCENTER);
			g.drawString("请稍候.....", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
			break;
		case LOADINGNET:
			g.drawString("正在查询高分", width / 2, height / 2 - 30, Graphics.TOP | Graphics.HCENTER);
			g.drawString("请稍候.....", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
			break;
		case NETSCORE:
			//画图
			if (!onlineMode) {
				for (int i = 0; i < onlineEntries.length; i++) {
					g.drawString(onlineEntries[i], width / 2 +scrollX, height / 2 - 50 + i * 20 , Graphics.TOP | Graphics.HCENTER);
				}
			} else {
				
				g.setColor(highlightColor);
				g.drawString("网络积分榜", width / 2, UPDOWN_BUTTON_OFFSET, Graphics.TOP | Graphics.HCENTER);
				// Draws entryCount + 1 rows, so the extra "your rank" row that POSTING appends at
				// index entryCount is included.
				for (int i = page * rowsPerPage; i < (entryCount + 1) && i < page * rowsPerPage + rowsPerPage; i++) {
						g.setColor(highlightColor);
						g.fillRect(5, 32 + (i - page * rowsPerPage) * rowHeight, width-10, rowHeight - 4);
					g.setColor( 0x122C71);
					g.drawRect(5, 32 + (i - page * rowsPerPage) * rowHeight, width - 10, rowHeight - 4);
					// 显示排名
					g.setColor(0);
					g.drawString(onlineEntries[i * 3], 8 + scrollX, 39 + (i - page * rowsPerPage) * rowHeight, Graphics.TOP | Graphics.LEFT);
					// 显示用户名和分数
					g.setColor(0);
					g.drawString(onlineEntries[i * 3 + 1], width / 2 + 7 + scrollX, 34 + (i - page * rowsPerPage) * rowHeight, Graphics.TOP | Graphics.HCENTER);
					g.drawString(onlineEntries[i * 3 + 2], width / 2 + 7 + scrollX, 32 + rowHeight/2 + (i - page * rowsPerPage) * rowHeight, Graphics.TOP | Graphics.HCENTER);
				}
				
			if (page > 0) drawUpDownButton(width / 2, 23 + tick % 3, g, true);
			if (page < entryCount / rowsPerPage) drawUpDownButton(width / 2, 20 + rowsPerPage*40 + 16 - tick % 3, g, false);
			 
			}
			// 绘制按钮
			drawButton(width / 2, height - 22, "确定", g);
			break;
		}
			//网格包边
			g.setColor( 0x122C71);
			g.drawRect(0, 0, width - 1, height - 1);
			g.drawRect(1, 1, width - 3, height - 3);
	}

	// 绘制按钮方法
	private static void drawButton(int x, int y, String str, Graphics g) {
		g.setColor( 0x122C71);
		g.fillRect(x - 17, y - 1, 34, 20);
		g.setColor(0xffffff);
		g.drawRect(x - 17, y - 2, 34, 20);
		g.drawString(str, x, y, Graphics.TOP | Graphics.HCENTER);
	}
	//响应键盘按键
public final void keyPressed(int keyCode) {
		gameAction = getGameAction(keyCode);
		this.keyCode = keyCode;
	}

	/**
	 * Runs about every 100 ms: it repaints synchronously, acts on the input captured since the
	 * last tick, then clears that input. Because of this, one key press or tap is handled exactly
	 * once.
	 */
	public final void run() {
		int oldState = 0;
		// 程序运行部分
		while (running) {
			tick++;
			// Any state change resets cursor and page, so each screen opens at its first row.
			if (oldState != state) {
				// reset cursor when a new submenu is selected
				cursor = 0;
				page = 0;
			}

			repaint();
			serviceRepaints();
			oldState = state;
			switch (state) {
				case HIGHSCORE:
				//列表滚动
				if ( 
						(gameAction == UP) 
					 || (gameAction == -UP) 
					 || (gameAction == UP) 
					 || isInside(pointerX, pointerY, width / 2 - UPDOWN_BUTTON_OFFSET, 20, UPDOWN_BUTTON_LENGTH, UPDOWN_BUTTON_LENGTH)
					 ) {
					 if (page > 0) --page;
				}
				 if ( 
						(gameAction == DOWN) 
					 || (gameAction == -DOWN) 
					 || (gameAction == DOWN) 
					 || isInside(pointerX, pointerY, width / 2 - UPDOWN_BUTTON_OFFSET, 20 + rowsPerPage*40 + 16 - 5, UPDOWN_BUTTON_LENGTH, UPDOWN_BUTTON_LENGTH)
					 ) {
					if (page < 4 / rowsPerPage) ++page;
					}
				// 确定键或右软键：上传成绩或查看网络排名
				if ((gameAction == FIRE) || (gameAction == -20) || (gameAction == 20) || (keyCode == 22) || (keyCode == -22) || isInside(pointerX, pointerY, width - 44, height - 22, 44, 22)) {
					if(uploadMode) {
						state = POSTING;
					} else {
						state = LOADINGNET;
					}
				}
				// 左软键：返回游戏
				if ((keyCode == 21) || (keyCode == -21) || isInside(pointerX, pointerY, 0, height - 22, 44, 22)) {
					running = false;
					display.setCurrent(previous);
				}
				break;

			case INPUTNAME:
				
				if ( (gameAction == RIGHT) || (gameAction == -RIGHT) || (gameAction == RIGHT)) {
				// 当前光标
					cursor = (cursor + 1) % 2;
				}

				if ( (gameAction == LEFT) || (gameAction == -LEFT) || (gameAction == LEFT)) {
					cursor = (cursor + 1) % 2;
				}

				// 点击取消键
				if ((keyCode == 21) || (keyCode == -21) || isInside(pointerX, pointerY, 0, height - 22, 44, 22)) {
					state = HIGHSCORE;
				}
				// 点击确定键
				if ((keyCode == 22) || (keyCode == -22) || isInside(pointerX, pointerY, width - 44, height - 22, 44, 22)) {
					// 从插入位置开始所有分数都后移一个
					for (int i = names.length - 1; i >= insertIndex; --i) {
						names[i] = names[i - 1];
						scores[i] = scores[i - 1];
					}
					// 每插入位置插入这次分数,并显示用户名
					names[insertIndex - 1] = playerName;
					scores[insertIndex - 1] = score+"";
					RecordStore store = null;
					 try {
						// Overwrites every record in the same layout the constructor creates, so
						// the store must already hold all 13 records.
						store = RecordStore.openRecordStore("score_send", true);
						store.getNumRecords();
						byte[] b = playerName.getBytes();
						store.setRecord(1, b, 0, b.length);
						// 保存密码
						b = playerPass.getBytes();
						store.setRecord(2, b, 0, b.length);
						for (int i = 0; i < names.length; i++) {
							byte[] bytes1 = names[i].getBytes();
							store.setRecord(i * 2 + 3 ,bytes1, 0, bytes1.length);
							byte[] bytes2 = scores[i].getBytes();
							store.setRecord(i * 2 + 1 + 3, bytes2, 0, bytes2.length);
						}
							byte[] b3 = new byte[names.length * 2+2];
							b3[0] = (byte)playerName.length();
							b3[1] = (byte)playerPass.length();
						for (int i = 0; i < names.length; i++) {
							b3[i * 2+2] = (byte) names[i].length();
							b3[i * 2 + 1+2] = (byte) scores[i].length();
						}
						 // 2 + names.length * 2 + 1 = 13, the lengths record.
						 store.setRecord( 2 + names.length * 2 + 1, b3, 0, b3.length);
					} catch (Exception ex) {
						// On failure the new row stays in memory only; the finally block still
						// closes the store.
						Alert saveAlert = new Alert("错误！", "成绩保存失败，重新启动后将不会保留！", null, null);
						saveAlert.setTimeout(2000);
						display.setCurrent(saveAlert);
					} finally {
						try {
							store.closeRecordStore();
						} catch (Exception ex) {
						}
					}
					
					state = HIGHSCORE;
				}

				// Confirm or a tap on the name strip opens a form with an 8-character field.
				// commandAction validates the name and returns to this canvas.
				if ((gameAction == FIRE) || (gameAction == -20) || (gameAction == 20) || isInside(pointerX, pointerY, 0, 50, width, 30)) {
				// 打开姓名输入窗口
					 nameField = new TextField("姓名:", playerName, 8, TextField.ANY);
					 nameForm = new Form("输入姓名");
					nameForm.append(nameField);
					nameForm.append("姓名是由英文字符和数字组成，不超过8个字符。\n");
					// 加入菜单选项
					nameForm.addCommand(cancelCommand);
					nameForm.addCommand(okCommand);
					display.setCurrent(nameForm);
					nameForm.setCommandListener(this);
				}
				
				break;
			case POSTING:
			case LOADINGNET:
				try {
				// 提交分数给服务器
				String rank = "";
				if (state == POSTING) {
					// Posting first registers the name and password, then sends the score, and
					// keeps that reply as the rank. Loading skips both steps and only asks for the
					// chart.
					requestBody ="userName=" + playerName+ "&userPass=" + playerPass;
					httpPost(signupPath, requestBody);
				requestBody ="gameId=" + gameId +"&userName=" + playerName+ "&userPass=" + playerPass+ "&userScore=" + score;
				rank =httpPost(scorePostPath, requestBody);
				}
				//取得其它信息（成绩）
				requestBody ="gameId=" + gameId +"&top=" + topCount;
				String r = httpPost(chartPath, requestBody);
				//解析成绩表
 			
				onlineEntries = new String[topCount*4];
				int i = r.indexOf(' ');
				int count = 0;
				if (r.length() >= 3) {
				//分解string 取出空格和空行
				while (i <= (r.length()- 1)) {
						onlineEntries[count] = r.substring(0, i);
						r = r.substring(i + 1);
						i = r.indexOf(' ');
						if (i == -1) break;
						++count;
				} 
			
					
					uploadMode = false;
					// Three tokens make one chart row; uploadMode is cleared so a later confirm
					// only reloads the chart.
					entryCount = count/3;
					//上传了成绩再添加当前排名
					if (state == POSTING) {
					//记录最后一个排名 
					entryCount = entryCount +1;
					//多一个空行
					onlineEntries[entryCount*3 ] = "";
					onlineEntries[entryCount*3 +1] = "您的排名："   ;
					onlineEntries[entryCount*3 +2] = "第 " + rank;
					}
				} else {
					//还没有成绩
					entryCount = 0;
					// A reply shorter than three characters is treated as an empty chart and shown
					// as a single row.
					onlineEntries[0] =" ";
					onlineEntries[1] ="目前没有玩家"  ;
					onlineEntries[2] ="上传过成绩."
				;
				}
				onlineMode = true;//网络正常
			} catch (Exception e) {
					//网络不正常
					onlineEntries = new String[3];
					onlineEntries[0] ="网络连接失败";
					onlineEntries[1] ="请检查手机设";
					onlineEntries[2] ="置，然后再试！"
						;
					onlineMode = false;
				}

				//显示网络排名
				state = NETSCORE;
				returnState = HIGHSCORE;
				break;
			case NETSCORE:
				// 确定键或右软键：返回
				if ((gameAction == FIRE) || (gameAction == -20) || (gameAction == 20) || (keyCode == 22) || (keyCode == -22) || isInside(pointerX, pointerY, width / 2 - 25, height - 25, 50, 25)) {
					state = returnState;
				}
				if ( 
						(gameAction == UP) 
					 || (gameAction == -UP) 
					 || (gameAction == UP) 
					 || isInside(pointerX, pointerY, width / 2 - UPDOWN_BUTTON_OFFSET, 20, UPDOWN_BUTTON_LENGTH, UPDOWN_BUTTON_LENGTH)
					 ) {
					 if (page > 0) --page;
				}
				 if ( 
						(gameAction == DOWN) 
					 || (gameAction == -DOWN) 
					 || (gameAction == DOWN) 
					 || isInside(pointerX, pointerY, width / 2 - UPDOWN_BUTTON_OFFSET, 20 + rowsPerPage*40 + 16 - 5, UPDOWN_BUTTON_LENGTH, UPDOWN_BUTTON_LENGTH)
					 ) {
					if (page < entryCount / rowsPerPage) ++page;
					}
				break;
			}
			
			// Input is cleared after each tick so it is not handled twice; a tap at (0,0) would
			// fall outside every isInside area.
			pointerX = pointerY = gameAction = keyCode = 0;
			try {
				Thread.sleep(100);
			} catch (Exception ex) {
			}
		}
		// The flag is set back to true after the loop exits, so running reads true while no loop
		// thread is active.
		running = true;
	}
	/**
	 * Posts a form-encoded body and returns the whole reply as a string. Streams and the
	 * connection are closed in finally even if an exception is thrown.
	 */
	private String httpPost(String url,String par) throws IOException {
		HttpConnection httpConn = null;
		OutputStream os = null;
		InputStream is = null;
		try {
			if (useLocalHost) {
			// 通过网关代理连接服务器
			// The application property Score-Gateway (host:port, from the JAD or manifest) replaces the default gateway.
			String gateway = GTSMIDlet.instance.getAppProperty("Score-Gateway");
			// The gateway path connects to the Score-Gateway application property if it is set, or
			// to the built-in default address otherwise. The X-Online-Host header carries the real
			// score host.
			httpConn = (HttpConnection) Connector.open("http://" + (gateway == null ? "10.0.0.172:80" : gateway) + url);
			httpConn.setRequestMethod(HttpConnection.POST);
			httpConn.setRequestProperty("X-Online-Host", "www.game-scores.example:80");
			httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpConn.setRequestProperty("Connection", "close");
			httpConn.setRequestProperty("Pragma", "no-cache");
			} else {
			httpConn = (HttpConnection) Connector.open("http://www.game-scores.example:80" + url);
			httpConn.setRequestMethod(HttpConnection.POST);
			httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		httpConn.setRequestProperty("Connection", "close");
			httpConn.setRequestProperty("Pragma", "no-cache");
			}
			os = httpConn.openOutputStream();
			
			os.write(par.getBytes());
			// 从流中读取数据
			is = httpConn.openInputStream();
			int c = 0;
			// Replies are read one byte at a time into a fixed 1000-byte buffer, so a longer reply
			// throws; run's catch then shows it as a connection failure.
			byte[] b = new byte[1000];
			int count = 0;
			for (; (c = is.read()) != -1; ++count) {
				b[count] = (byte) c;
			}

			byte[] newb = new byte[count];
			for (int k = 0; k < newb.length; k++) {
				newb[k] = b[k];
			}
			String response = new String(newb);
			response = response.substring(0, count);
			return response;
		} finally {
			if (os != null) {
				os.close();
			}
			if (is != null) {
				is.close();
			}
			if (httpConn != null) {
				httpConn.close();
			}
		}
	}
	// 验证用户名函数
	private boolean validateName() {
		// 取得用户名
		String name = nameField.getString();
		// A name is accepted only if it is non-empty and made only of ASCII letters and digits; on
		// rejection an alert covers the form for two seconds.
		boolean res = true;
		// 用户名不能为空
		if (name.length() == 0) res = false;
		char c;
		// 检验用户名,姓名是由英文字符和数字组成
		for (int i = 0; i < name.length(); ++i) {
			c = name.charAt(i);
			if (!((c >= '0') && (c <= '9')) && !((c >= 'a') && (c <= 'z')) && !((c >= 'A') && (c <= 'Z'))) {
				res = false;
			}
		}
		// 用户名不正确时，显示提示信息                 
		if (!res) {
			Alert nameAlert = new Alert("错误！", "用户名只能由英文字母和数字组成，请正确输入您的用户名，然后再试！", null, null);
			nameAlert.setTimeout(2000);
			display.setCurrent(nameAlert);
		}
		return res;
	}

	/**
	 * Handles the name form's two commands; both drop the form so that the next confirm builds a
	 * new one.
	 */
	public final void commandAction(Command c, Displayable s) {
		// 选择的是确定键
		if (c == okCommand) {
			// 如果用户名不正常将留在输入界面
			if(!validateName()) return;
			playerName = nameField.getString();
			display.setCurrent(this);
			nameForm = null;
			// 选择的是取消键
		} else if (c == cancelCommand) {
			display.setCurrent(this);
			nameForm = null;
		}
	}

	// 绘制上下箭头方法
	private static void drawUpDownButton(int x, int y, Graphics g, boolean upDown) {
		// 向上的箭头
		if (upDown) {
			// Draws a 4-row arrow, 1 pixel wide at the tip and 5 at the base, pointing up from y
			// or down to y.
			g.fillRect(x, y, 1, 1);
			g.fillRect(x - 1, y + 1, 3, 1);
			g.fillRect(x - 1, y + 2, 3, 1);
			g.fillRect(x - 2, y + 3, 5, 1);
		} else {
			// 向下的箭头
			g.fillRect(x, y, 1, 1);
			g.fillRect(x - 1, y - 1, 3, 1);
			g.fillRect(x - 1, y - 2, 3, 1);
			g.fillRect(x - 2, y - 3, 5, 1);
		}
	}

	/**
	 * Both bounds are strict, so a point exactly on an edge is not inside.
	 */
	private static boolean isInside(int x, int y, int boundx, int boundy, int width, int height) {
		if ((x > boundx) && (x < (boundx + width)) && (y > boundy)
				&& (y < (boundy + height)))
			return true;
		else return false;
	}

}
