/*
 * Runs a game's online tournament and league client, driven from the game loop. Each user action
 * builds a binary request body, and queueRequest accepts it only while no request is active.
 * update() starts a background thread whose run() posts the body over HTTP and buffers the whole
 * reply. On a later frame update() hands that reply to readResponse, which stores the results and
 * often queues the next request, so one menu choice can walk through a chain of calls. All state
 * is static and is saved to the "ML" record after most changes, then restored by the constructor.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Every field is static, so the instance exists only to serve as the Runnable for request threads
 * and as the listener for native input forms; constructing it resets the shared arrays and then
 * reloads them from storage.
 */
public final class TournamentClient implements Runnable, CommandListener {

	/* SCREENCONST Begin */
	public static final int SCREEN_MAIN = 0;
	/**
	 * Values held in screenId and screenIdNext; showScreen builds each one. They must stay
	 * distinct and never equal -1, because -1 is what forces a rebuild.
	 */
	public static final int SCREEN_ACCOUNT_CREATED = 1;
	public static final int SCREEN_CREATE_ACCOUNT = 2;
	public static final int SCREEN_CONNECTING = 3;
	public static final int SCREEN_INFO = 4;
	public static final int SCREEN_LOGIN = 5;
	public static final int SCREEN_LOGOUT = 6;
	public static final int SCREEN_ERROR = 7;
	public static final int SCREEN_CREATE_LEAGUE = 8;
	public static final int SCREEN_LEAGUE_CREATED = 9;
	public static final int SCREEN_LEAGUE_JOINED = 10;
	public static final int SCREEN_JOIN_LEAGUE = 11;
	public static final int SCREEN_LEAVE_LEAGUE = 12;
	public static final int SCREEN_STATISTICS = 13;
	public static final int SCREEN_STATISTICS_GLOBAL = 14;
	public static final int SCREEN_STATISTICS_LEAGUE = 15;
	public static final int SCREEN_LEAGUE_INFO = 16;
	public static final int SCREEN_COUNTDOWN = 17;
	public static final int SCREEN_UPDATE = 18;
	public static final int SCREEN_NOT_REGISTERED = 19;
	public static final int SCREEN_STATISTICS_WEEKLY = 20;
	public static final int SCREEN_MORE_STATISTICS = 21;
	public static final int SCREEN_MORE_GLOBAL = 22;
	public static final int SCREEN_MORE_LEAGUE = 23;
	/* SCREENCONST End */

	/* GLOBALVARCONSTBEG */
	public static final int STAT_ERROR_CODE = 0;
	/**
	 * Slots of the stats array, written and read in index order by saveState and loadState, so a
	 * new slot also needs the array size and the loop count of 10 raised together.
	 */
	public static final int STAT_LEAGUE_ID = 1;
	public static final int STAT_BOARD_SIZE = 2;
	public static final int STAT_BOARD_OFFSET = 3;
	public static final int STAT_BEST_SCORE = 4;
	public static final int STAT_GLOBAL_TOURNAMENT = 5;
	public static final int STAT_LEAGUE_TOURNAMENT = 6;
	public static final int STAT_ROUND = 7;
	public static final int STAT_RUN = 8;
	public static final int STAT_UNSENT = 9;

	/**
	 * Slots of the values array; every one of the 20 entries is persisted as a UTF string,
	 * including the unnamed indexes 0 and 10.
	 */
	public static final int VALUE_USERNAME = 1;
	public static final int VALUE_CONTACT = 2;
	public static final int VALUE_SESSION = 3;
	public static final int VALUE_PASSWORD = 4;
	public static final int VALUE_FLAGS = 5;
	public static final int VALUE_GAME_ID = 6;
	public static final int VALUE_LOCALE = 7;
	public static final int VALUE_CLIENT_ID = 8;
	public static final int VALUE_CONSENT = 9;
	public static final int VALUE_ERROR = 11;
	public static final int VALUE_LEAGUE_NAME = 12;
	public static final int VALUE_LEAGUE_CODE = 13;
	public static final int VALUE_GLOBAL_TABLE = 14;
	public static final int VALUE_GLOBAL_TABLE_2 = 15;
	public static final int VALUE_LEAGUE_TABLE = 16;
	public static final int VALUE_LEAGUE_TABLE_2 = 17;
	public static final int VALUE_LEAGUE_MEMBERS = 18;
	public static final int VALUE_WEEKLY_TABLE = 19;
	/* GLOBALVARCONSTEND */

	/* NETWORK Begin */
	public static final int LOGIN = 0;
	/**
	 * Request kinds stored in requestType; readResponse picks the reply layout from this value, so
	 * it must match the request actually sent.
	 */
	public static final int CREATEACCOUNT = 1;
	public static final int CREATELEAGUE = 2;
	public static final int JOINLEAGUE = 3;
	public static final int REQ_LEAGUEPLAYERS = 4;
	public static final int REQ_LEAVELEAGUE = 5;
	public static final int SUBMIT_GLOBAL = 6;
	public static final int SUBMIT_LEAGUE = 7;
	public static final int REQ_GETTOURNAMENTVALUES = 8;
	public static final int REQ_GETGLOBALVALUES = 9;
	public static final int REQ_GETLEAGUEVALUES = 10;
	public static final int SUBMIT_RUN = 11;
	public static final int REQ_GETWEEKLYVALUES = 12;

	/**
	 * Set by each send method before queueRequest, and read by readResponse and
	 * updateLeagueHistory once the reply arrives.
	 */
	public static int requestType;

	/**
	 * MODE_PAUSE or MODE_MENU, set by setMode; it decides where a login or tournament reply leads
	 * and which value update returns when the client closes.
	 */
	private static int mode;

	/**
	 * Returned by update when handleResult asks to close: 1 in pause mode, 2 in menu mode; 0 means
	 * keep running.
	 */
	public static int resultPrimary = 1;
	public static int resultSecondary = 2;

	public static int[] stats;
	/**
	 * Absolute end of the current round, in System.currentTimeMillis time, computed from the
	 * server's remaining milliseconds; 0 means no tournament reply has ever set it.
	 */
	private static long sendTimeDeadline;

	public static String[] values;

	/**
	 * User input kept only until sendCreateLeague or sendJoinLeague writes it into a body; neither
	 * is persisted.
	 */
	private static String leagueName;
	private static String leagueCode;
	/* NETWORK End */

	/* LOGIC Begin */
	private static final int STATUS_IDLE = 0;
	/**
	 * Status cycle: idle until update starts a thread, requesting while run works, responding once
	 * run publishes, and back to idle when update collects the reply.
	 */
	private static final int STATUS_REQUESTING = 1;
	private static final int STATUS_RESPONDING = 2;
	/**
	 * Five rows of username, league name and league code, with row 0 the current user; kept across
	 * runs by saveState.
	 */
	private static String[][] leagueHistory;

	/**
	 * Current request thread; run publishes its reply only while it is still this thread, so
	 * clearing the field on cancel makes a late reply be dropped.
	 */
	private static Thread requestThread;

	/**
	 * Set by queueRequest and consumed on the next update, which starts the thread; cancelled is
	 * raised by the cancel soft key on the connecting screen and handled in update.
	 */
	public static boolean requestPending;
	public static boolean cancelled;
	private static int status = 0;

	/**
	 * Body and full URL of the queued request; run reads both when it starts, and update clears
	 * them once the reply is in.
	 */
	private static byte[] data;
	private static String url;
	/**
	 * Base address from game string 4; queueRequest appends "services/hybrid/" and the service
	 * path.
	 */
	private static String tournamentUrl;

	/**
	 * Reply bytes already held in memory by run; null means the request failed, and readResponse
	 * closes and clears it.
	 */
	public static DataInputStream responseStream;

	/**
	 * Menu being shown; null after the client closes, and also while a native form replaces it.
	 */
	public static Menu screen;

	public static int screenId;
	/**
	 * update rebuilds the screen whenever screenIdNext differs from screenId, so assigning
	 * screenIdNext is how every part of the class switches screens.
	 */
	public static int screenIdNext = -1;
	private static TextField inputName;
	private static TextField inputSecond;
	private static Form inputForm;
	private static Command cmdBack;
	private static Command cmdSubmit;
	private static Command cmdCancel;
	/**
	 * Never reassigned in this class, so the in-menu input items are used and the native Form and
	 * TextField path stays inactive.
	 */
	private static boolean useInputForms = false;
	/**
	 * Last Menu state seen on the logged-in main screen, used to detect a switch between states 4
	 * and 5.
	 */
	private static int menuStateOld;
	/* LOGIC End */

	public TournamentClient() {
		// Sizes 10 and 20 must match the loop counts in saveState and loadState.
		stats = new int[10];
		values = new String[20];

		//default values
		values[0] = "";
		values[VALUE_USERNAME] = "";
		values[VALUE_PASSWORD] = "";
		// Defaults for a first run; loadState overwrites any of them that a saved record holds.
		values[VALUE_CLIENT_ID] = "85";
		values[VALUE_CONSENT] = "yes";
		values[VALUE_FLAGS] = "0";
		values[VALUE_GAME_ID] = GameScreen.getString(2);
		// Concatenating with "" turns a missing property into the string "null" instead of a null
		// reference, which writeUTF could not encode.
		values[VALUE_LOCALE] = "" + System.getProperty("microedition-locale");
		values[VALUE_SESSION] = "";
		values[VALUE_CONTACT] = "";
		tournamentUrl = GameScreen.getString(4);

		// Leaderboard window sent by sendLeaderBoard: size 5 starting at offset 3.
		stats[STAT_BOARD_OFFSET] = 3;
		stats[STAT_BOARD_SIZE] = 5;

		values[VALUE_LEAGUE_NAME] = "";
		// -1 means no tournament id has been received yet; the statistics menu item tests for it.
		stats[STAT_GLOBAL_TOURNAMENT] = -1;
		// Run counter sent with each run report and incremented after the server accepts one.
		stats[STAT_RUN] = 1;

		// Must exist before loadState, which fills the rows in place.
		leagueHistory = new String[5][3];

		loadState();

		status = STATUS_IDLE;
	}

	/**
	 * Resetting screenId to -1 makes the next update rebuild even if the target screen is
	 * unchanged. In menu mode a user with no session and no deadline gets the not-registered
	 * screen; otherwise the countdown shows if time remains, else the update screen. For example,
	 * a deadline 90,000 ms ahead gives remainingTime 90000 > 0, so the countdown shows. isLoggedIn
	 * reads values, so the constructor must have run first.
	 */
	public static void setMode(int m) {
		mode = m;
		screenId = -1;
		if(m == MODE_PAUSE) {
			screenIdNext = SCREEN_MAIN;
		}
		if(m == MODE_MENU) screenIdNext = !isLoggedIn() && sendTimeDeadline == 0 ? SCREEN_NOT_REGISTERED : (remainingTime() > 0 ? SCREEN_COUNTDOWN : SCREEN_UPDATE);
	}

	private void sendLogin() {
		// Body order is client id, game id, app version, username, password and flags, each
		// written with writeUTF as a two-byte length followed by the bytes. If a string encodes to
		// more than 65535 bytes, writeUTF throws, the catch swallows the exception, and the
		// partial body is still queued.
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytestream);
		try {
			dataOut.writeUTF(values[VALUE_CLIENT_ID]);
			dataOut.writeUTF(values[VALUE_GAME_ID]);
			dataOut.writeUTF(GameMidlet.getInstance().getAppProperty("MIDlet-Version"));
			dataOut.writeUTF(values[VALUE_USERNAME]);
			dataOut.writeUTF(values[VALUE_PASSWORD]);
			dataOut.writeUTF(values[VALUE_FLAGS]);
			dataOut.close();
		}catch (IOException ioException) {}

		requestType = LOGIN;
		queueRequest(bytestream, "login");
	}

	/**
	 * verify only changes the service path, from "createAccount" to "createVAccount"; every call
	 * in this class passes false.
	 */
	private void sendCreateAccount(boolean verify) {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytestream);
		String sendV = "";
		try {
			dataOut.writeUTF(values[VALUE_CLIENT_ID]);
			dataOut.writeUTF(values[VALUE_GAME_ID]);
			dataOut.writeUTF(GameMidlet.getInstance().getAppProperty("MIDlet-Version"));
			dataOut.writeUTF(values[VALUE_USERNAME]);
			dataOut.writeUTF(values[VALUE_CONTACT]);
			// Both the game's locale name and the platform locale property are sent, in that
			// order, ahead of flags and consent.
			dataOut.writeUTF(GameScreen.getLocaleName());
			dataOut.writeUTF(values[VALUE_LOCALE]);

			dataOut.writeUTF(values[VALUE_FLAGS]);
			dataOut.writeUTF(values[VALUE_CONSENT]);

			if(verify) sendV = "V";
			dataOut.close();
		} catch (IOException ioException) {}
		requestType = CREATEACCOUNT;
		queueRequest(bytestream, "create" + sendV + "Account");
	}

	private void sendCreateLeague() {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytestream);
		try {
			dataOut.writeUTF(values[VALUE_CLIENT_ID]);
			dataOut.writeUTF(values[VALUE_GAME_ID]);
			dataOut.writeUTF(GameMidlet.getInstance().getAppProperty("MIDlet-Version"));
			// League requests identify the user by the session token from the login reply, not by
			// username.
			dataOut.writeUTF(values[VALUE_SESSION]);
			dataOut.writeUTF(leagueName);
			dataOut.close();
		} catch (IOException ioException) {}
		requestType = CREATELEAGUE;
		queueRequest(bytestream, "createLeague");
	}

	private void sendJoinLeague() {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytestream);
		try {
			dataOut.writeUTF(values[VALUE_CLIENT_ID]);
			dataOut.writeUTF(values[VALUE_GAME_ID]);
			dataOut.writeUTF(GameMidlet.getInstance().getAppProperty("MIDlet-Version"));
			dataOut.writeUTF(values[VALUE_SESSION]);
			// Lowercasing makes the code typed by the user case-insensitive before it is sent.
			dataOut.writeUTF(leagueCode.toLowerCase());
			dataOut.close();
		} catch (IOException ioException) {}
		requestType = JOINLEAGUE;
		queueRequest(bytestream, "joinLeague");
	}

	private void sendLeagueRecipients() {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytestream);
		try {
			dataOut.writeUTF(values[VALUE_CLIENT_ID]);
			dataOut.writeUTF(values[VALUE_GAME_ID]);
			dataOut.writeUTF(GameMidlet.getInstance().getAppProperty("MIDlet-Version"));
			// DataOutputStream writes straight through to the byte stream, so the body is complete
			// even though this method does not close it.
			dataOut.writeUTF(values[VALUE_SESSION]);
		} catch (IOException ioException) {}
		requestType = REQ_LEAGUEPLAYERS;
		queueRequest(bytestream, "getLeagueRecipients");
	}

	private void sendLeaveLeague() {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytestream);
		try {
			dataOut.writeUTF(values[VALUE_CLIENT_ID]);
			dataOut.writeUTF(values[VALUE_GAME_ID]);
			dataOut.writeUTF(GameMidlet.getInstance().getAppProperty("MIDlet-Version"));
			dataOut.writeUTF(values[VALUE_SESSION]);
		} catch (IOException ioException) {}
		requestType = REQ_LEAVELEAGUE;
		queueRequest(bytestream, "leaveLeague");
	}

	/**
	 * Builds one of three bodies after the common header. SUBMIT_GLOBAL sends the global
	 * tournament id and a JSON table keyed TR-0. SUBMIT_LEAGUE sends the league tournament id and
	 * TR-1. Any other type sends the run counter twice, the unsent count and an empty string to
	 * "reportStats". For a league with best score 1200, the JSON is
	 * {"table":[{"TR-1-C-0":[1200]}]}.
	 */
	private void sendReportStats(int type) {
		requestType = type;
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytestream);
		try {
			int tableIndex = 0;
			dataOut.writeUTF(values[VALUE_CLIENT_ID]);
			dataOut.writeUTF(values[VALUE_GAME_ID]);
			dataOut.writeUTF(GameMidlet.getInstance().getAppProperty("MIDlet-Version"));
			dataOut.writeUTF(values[VALUE_SESSION]);
			if (type == SUBMIT_GLOBAL) {
				dataOut.writeUTF("" + stats[STAT_GLOBAL_TOURNAMENT]);
			} else if (type == SUBMIT_LEAGUE) {
				dataOut.writeUTF("" + stats[STAT_LEAGUE_TOURNAMENT]);
				tableIndex = 1;
			} else {
				dataOut.writeInt(stats[STAT_RUN]);
				dataOut.writeInt(stats[STAT_RUN]);
				dataOut.writeInt(stats[STAT_UNSENT]);

				dataOut.writeUTF("");
				queueRequest(bytestream, "reportStats");
				return;
			}
			dataOut.writeUTF("{\"table\":[{\"TR-" + tableIndex + "-C-0\":[" + stats[STAT_BEST_SCORE] + "]}]}");
		} catch (IOException ioException) {}
		queueRequest(bytestream, "tournamentReportStats");
	}

	/**
	 * Keeps the highest score seen and adds result[1] to the unsent count, then saves at once so
	 * the count survives a restart. With best 800 and result {950, 1}, best becomes 950 and unsent
	 * rises by 1. Always returns 0.
	 */
	public static int addResult(int[] result) {
		stats[STAT_BEST_SCORE] = Math.max(result[0], stats[STAT_BEST_SCORE]);
		stats[STAT_UNSENT] += result[1];
		saveState();
		return 0;
	}

	private void sendTournamentCurrent() {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytestream);
		try {
			dataOut.writeUTF(values[VALUE_CLIENT_ID]);
			dataOut.writeUTF(values[VALUE_GAME_ID]);
			dataOut.writeUTF(GameMidlet.getInstance().getAppProperty("MIDlet-Version"));
			dataOut.writeUTF(values[VALUE_SESSION]);
			// Asks for both tournament keys in one request; the reply loop in readResponse stores
			// each key into its own stats slot.
			dataOut.writeUTF("TR-0,TR-1");
		} catch (IOException ioException) {}
		requestType = REQ_GETTOURNAMENTVALUES;
		queueRequest(bytestream, "tournamentCurrent");
	}

	/**
	 * Sends the board window after the header. Global and league boards then add the matching
	 * tournament id string and the int 2, and go to "tournamentGetLeaderBoard". The weekly board
	 * instead adds the ints 0 and -1 and goes to "getLeaderBoard".
	 */
	private void sendLeaderBoard(int type) {
		requestType = type;
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytestream);
		try {
			dataOut.writeUTF(values[VALUE_CLIENT_ID]);
			dataOut.writeUTF(values[VALUE_GAME_ID]);
			dataOut.writeUTF(GameMidlet.getInstance().getAppProperty("MIDlet-Version"));
			dataOut.writeUTF(values[VALUE_SESSION]);
			dataOut.writeInt(stats[STAT_BOARD_SIZE]);
			dataOut.writeInt(stats[STAT_BOARD_OFFSET]);
			if (type == REQ_GETGLOBALVALUES) dataOut.writeUTF("" + stats[STAT_GLOBAL_TOURNAMENT]);
			else if (type == REQ_GETLEAGUEVALUES) dataOut.writeUTF("" + stats[STAT_LEAGUE_TOURNAMENT]);
			else {
				dataOut.writeInt(0);
				dataOut.writeInt(-1);
				dataOut.close();

				queueRequest(bytestream, "getLeaderBoard");
				return;
			}
			dataOut.writeInt(2);
			dataOut.close();
		} catch (IOException ioException) {}
		queueRequest(bytestream, "tournamentGetLeaderBoard");
	}

	/**
	 * Only one request can be active; while status is not idle the call is silently dropped. The
	 * thread is not started here: update starts it on the next frame, after switching to the
	 * connecting screen. The path "login" becomes tournamentUrl + "services/hybrid/login".
	 */
	private static void queueRequest(ByteArrayOutputStream bytestream, String path) {
		if (status == STATUS_IDLE) {
			data = bytestream.toByteArray();
			url = tournamentUrl + "services/hybrid/" + path;
			requestPending = true;
			screenIdNext = SCREEN_CONNECTING;
		}
	}

	/**
	 * Every reply starts with an int error code. On 0 the fields for requestType follow; otherwise
	 * an error string follows.
	 */
	private void readResponse() {
		try {
			int errorCode;
			if ((errorCode = responseStream.readInt()) == 0) {
				// Several cases send a follow-up, which works because update has already set
				// status to idle. The statistics chain runs: run report, weekly board, global
				// score if best > 0, global board, then, in a league, league score if best > 0,
				// league board and member list, and finally the statistics screen.
				switch (requestType) {
				case LOGIN:
					// In menu mode a login goes straight on to fetch tournament data; in pause
					// mode it returns to the main screen.
					values[VALUE_SESSION] = responseStream.readUTF();
					updateLeagueHistory();
					if (mode == MODE_MENU) sendTournamentCurrent();
					else screenIdNext = SCREEN_MAIN;
					break;
				case CREATEACCOUNT:
					// Clears the stored password so the login screen, which prefills it, starts
					// empty for the new account.
					values[VALUE_PASSWORD] = "";
					screenIdNext = SCREEN_ACCOUNT_CREATED;
					updateLeagueHistory();
					break;
				case CREATELEAGUE:
				case JOINLEAGUE:
					// Create and join replies share one layout: league id, name and code, then a
					// boolean that is read and ignored.
					stats[STAT_LEAGUE_ID] = responseStream.readInt();
					values[VALUE_LEAGUE_NAME] = responseStream.readUTF();
					values[VALUE_LEAGUE_CODE] = responseStream.readUTF();
					updateLeagueHistory();
					responseStream.readBoolean();
					if (requestType == JOINLEAGUE) screenIdNext = SCREEN_LEAGUE_JOINED;
					else screenIdNext = SCREEN_LEAGUE_CREATED;
					break;
				case REQ_LEAGUEPLAYERS:
					// Each member entry has three strings and only the first is kept. Names are
					// joined with the two characters backslash and n, the line separator the
					// screen texts here use.
					int numPlayers = responseStream.readInt();
					StringBuffer members = new StringBuffer();
					for (int i = 0; i < numPlayers; i++) {
						String s = responseStream.readUTF();
						responseStream.readUTF();
						responseStream.readUTF();
						members.append(s + "\\n");
					}
					values[VALUE_LEAGUE_MEMBERS] = members.toString();
					screenIdNext = SCREEN_STATISTICS;
					break;
				case REQ_LEAVELEAGUE:
					values[VALUE_LEAGUE_NAME] = "";
					values[VALUE_LEAGUE_CODE] = "";
					updateLeagueHistory();
					screenIdNext = SCREEN_MAIN;
					break;
				case SUBMIT_GLOBAL:
					// Inside a league the best score is still needed for the league submit that
					// follows, which clears it instead.
					if (!isInLeague()) {
						stats[STAT_BEST_SCORE] = 0;
					}
					sendLeaderBoard(REQ_GETGLOBALVALUES);
					break;
				case SUBMIT_LEAGUE:
					stats[STAT_BEST_SCORE] = 0;
					sendLeaderBoard(REQ_GETLEAGUEVALUES);
					break;
				case REQ_GETTOURNAMENTVALUES:
					// Entries continue while the leading boolean is true. Key "TR-0" fills the
					// global slot and any other key fills the league slot. A new round number
					// clears the best score. The deadline becomes now plus the sent milliseconds,
					// so with two entries the last one wins; 3,600,000 gives a deadline one hour
					// ahead. A string and two ints per entry are skipped.
					while (responseStream.readBoolean()) {
						String tournamentKey = responseStream.readUTF();
						stats[tournamentKey.equals("TR-0") ? STAT_GLOBAL_TOURNAMENT : STAT_LEAGUE_TOURNAMENT] = responseStream.readInt();
						int round = responseStream.readInt();
						if (stats[STAT_ROUND] != round) {
							stats[STAT_BEST_SCORE] = 0;
							stats[STAT_ROUND] = round;
						}
						sendTimeDeadline = System.currentTimeMillis() + responseStream.readLong();
						responseStream.readUTF();
						responseStream.readInt();
						responseStream.readInt();
					}
					// Pause mode continues straight into the statistics chain, sending unsent runs
					// first; menu mode shows the countdown.
					if (mode == MODE_PAUSE) {
						if (stats[STAT_UNSENT] > 0) {
							sendReportStats(SUBMIT_RUN);
						} else {
							sendLeaderBoard(REQ_GETWEEKLYVALUES);
						}
					} else {
						screenIdNext = SCREEN_COUNTDOWN;
					}
					break;
				case REQ_GETGLOBALVALUES:
				case REQ_GETLEAGUEVALUES:
				case REQ_GETWEEKLYVALUES:
					// Leaderboard replies start with a string, then four ints for weekly or two
					// strings for the others; each table follows behind a true boolean.
					responseStream.readUTF();

					if(requestType == REQ_GETWEEKLYVALUES) {
						responseStream.readInt();
						responseStream.readInt();
						responseStream.readInt();
						responseStream.readInt();
					} else {
						responseStream.readUTF();
						responseStream.readUTF();
					}

					// Room for two tables only; a third would throw
					// ArrayIndexOutOfBoundsException, which the catch turns into the error screen.
					StringBuffer[] tables = new StringBuffer[2];
					int tableCount = 0;

					while (responseStream.readBoolean()) {
						tables[tableCount] = new StringBuffer();
						// Table header: row count, column count, a skipped int and the user's own
						// entry id; non-weekly tables carry four more skipped fields. Cells arrive
						// row by row, and each cell is followed by a space and each row by the
						// backslash-n separator.
						int rows = responseStream.readInt();
						int columns = responseStream.readInt();
						responseStream.readInt();
						int ownEntry = responseStream.readInt();
						if(requestType != REQ_GETWEEKLYVALUES) {
							responseStream.readInt();
							responseStream.readUTF();
							responseStream.readLong();
							responseStream.readLong();
						}

						for (int row = 0; row < rows; row++) {
							boolean ownRow = false;
							for (int column = 0; column < columns; column++) {
								String cell = responseStream.readUTF();
								tables[tableCount].append(cell + " ");
								// Only in the first league table: a column-0 cell equal to
								// ownEntry marks the user's row, and column 1 of that row is taken
								// as the league name. With ownEntry 42 and row "42 MyLeague ...",
								// a stored name other than MyLeague is replaced and the code
								// cleared. A non-numeric column-0 cell makes parseInt throw, which
								// ends in the error screen.
								if ((requestType == REQ_GETLEAGUEVALUES) && (tableCount == 0) && (column == 0) && (ownEntry == Integer.parseInt(cell))) {
									ownRow = true;
								} else if ((column == 1) && ownRow && !cell.equals(values[VALUE_LEAGUE_NAME])) {
									values[VALUE_LEAGUE_NAME] = cell;
									values[VALUE_LEAGUE_CODE] = "";
									updateLeagueHistory();
								}
							}
							tables[tableCount].append("\\n");
						}
						tableCount++;
					}
					// If no table arrived, tables[0] is null and toString throws, which also lands
					// in the catch.
					if (requestType == REQ_GETGLOBALVALUES) {
						values[VALUE_GLOBAL_TABLE] = tables[0].toString();
						if (tableCount > 1) values[VALUE_GLOBAL_TABLE_2] = tables[1].toString();
						if(isInLeague()) {
							if(stats[STAT_BEST_SCORE] > 0) sendReportStats(SUBMIT_LEAGUE);
							else sendLeaderBoard(REQ_GETLEAGUEVALUES);
						} else
							screenIdNext = SCREEN_STATISTICS;
					} else if (requestType == REQ_GETLEAGUEVALUES) {
						values[VALUE_LEAGUE_TABLE] = tables[0].toString();
						if (tableCount > 1) values[VALUE_LEAGUE_TABLE_2] = tables[1].toString();
						sendLeagueRecipients();
					} else {
						values[VALUE_WEEKLY_TABLE] = tables[0].toString();
						if (stats[STAT_BEST_SCORE] > 0) sendReportStats(SUBMIT_GLOBAL);
						else sendLeaderBoard(REQ_GETGLOBALVALUES);
					}
					break;
				case SUBMIT_RUN:
					stats[STAT_RUN] ++;
					stats[STAT_UNSENT] = 0;
					sendLeaderBoard(REQ_GETWEEKLYVALUES);
					break;
				}

			}else {
				// The error screen is set first, but a failed global submit then refetches
				// tournament data. That call's queueRequest switches to the connecting screen
				// instead.
				values[VALUE_ERROR] = responseStream.readUTF();
				stats[STAT_ERROR_CODE] = errorCode;
				screenIdNext = SCREEN_ERROR;
				if(requestType == SUBMIT_GLOBAL) sendTournamentCurrent();
				else {
					// Code 1203 on create or join stores the name "X", which isInLeague counts as
					// a league and the league info screen hides. Code 1208 on leave, league submit
					// or league board clears the league locally; only a leave then returns to the
					// main screen.
					if ((requestType == JOINLEAGUE || requestType == CREATELEAGUE) && errorCode == 1203)
						values[VALUE_LEAGUE_NAME] = "X";
					else if ((requestType == REQ_LEAVELEAGUE || requestType == SUBMIT_LEAGUE || requestType == REQ_GETLEAGUEVALUES) && errorCode == 1208) {
						values[VALUE_LEAGUE_NAME] = "";
						values[VALUE_LEAGUE_CODE] = "";
						updateLeagueHistory();
						if(requestType == REQ_LEAVELEAGUE)
							screenIdNext = SCREEN_MAIN;
					}
				}
			}
		} catch (Exception exception) {
			// no reply, or one that can't be read: show the error instead of waiting on the connecting screen
			if (responseStream != null) values[VALUE_ERROR] = exception.toString();
			// When run failed, responseStream is null and values[VALUE_ERROR] keeps the message
			// run stored; the code shown is 0 either way.
			stats[STAT_ERROR_CODE] = 0;
			screenIdNext = SCREEN_ERROR;
		} finally {
			// A null stream makes close throw, which is swallowed; clearing the field stops a
			// second read of the same reply.
			try { responseStream.close(); } catch (Exception exception) {}
			responseStream = null;
		}
		// Saves after every reply, success or error, so chained results persist even if a later
		// link fails.
		saveState();
	}

	/**
	 * Called once per frame. In order, it adjusts soft keys on the main screen, pauses while a
	 * native form is up, rebuilds the screen if one was requested, handles a cancel or starts a
	 * pending request, lets the menu process input, and finally collects a finished reply. Returns
	 * 0 to keep running, or resultPrimary or resultSecondary when the client should close.
	 */
	public final int update(int elapsed) {
		int[] rc;
		int menuState;
		if (screenId == SCREEN_MAIN && isLoggedIn()) {
			menuState = screen.state;
			// When the Menu state moves from 4 to 5 the left soft key is removed (-1), and moving
			// back restores command 0; the right key stays 5 in both cases.
			if ((menuStateOld == 4) && (menuState == 5)) {
				GameScreen.clearSoftKeys();
				screen.refresh();
				screen.setCommands(-1, 0);
				screen.setCommands(5, 1);
				screen.refresh();
			} else if ((menuStateOld == 5) && (menuState == 4)) {
				screen.setCommands(0, 0);
				screen.setCommands(5, 1);
				screen.refresh();
			}
			menuStateOld = menuState;
		}
		// While a native form is showing, nothing else runs: no screen change, no request start
		// and no reply pickup.
		if (useInputForms && inputForm != null) {
			return 0;
		}
		if (screenIdNext != screenId) {
			showScreen(screenIdNext);
		}
		if(cancelled) {
			// Clearing requestThread under the class lock makes the still-running thread skip
			// publishing. Status returns to idle at once, so a new request can queue while the old
			// HTTP call may still be running.
			synchronized (TournamentClient.class) { requestThread = null; }
			cancelled = false;
			screenIdNext = SCREEN_MAIN;
			status = STATUS_IDLE;
		}else {
			if(requestPending) {
				requestThread = new Thread(this);
				status = STATUS_REQUESTING;
				requestThread.setPriority(Thread.MIN_PRIORITY);
				requestThread.start();

				requestPending = false;
			}
			// handleResult returns true only when the client should close; screen is dropped so
			// paint and handleKey become no-ops.
			if (((rc = screen.update(elapsed)) != null) && (handleResult(rc) == true)) {
				screen = null;
				if (mode == MODE_PAUSE) return resultPrimary;
				return resultSecondary;
			}

			if (status == STATUS_RESPONDING) {
				url = null;
				data = null;
				// Status must be idle before readResponse runs, or the follow-up requests it sends
				// would be rejected by queueRequest. The null check skips the read when the
				// request was cancelled.
				status = STATUS_IDLE;
				if(requestThread != null) {
					readResponse();
					requestThread = null;
				}
			}
		}
		return 0;
	}

	/**
	 * Draws nothing while screen is null.
	 */
	public static void paint(Graphics g) {
		if (screen != null) {
			screen.draw(g, 0, 0);
		}
	}

	public static void handleKey(int key, int eventType) {
		if (screen != null) {
			screen.handleKey(key, eventType);
		}
	}

	/**
	 * Used only by native input forms. Both submit and cancel clear inputForm so update resumes;
	 * the back command has no branch and does nothing. Submit dispatches on screenId, which
	 * showScreen set to the form's screen.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (useInputForms) {
			if (command == cmdCancel) {
				inputForm = null;
				GameScreen.setActive(true);
				screenIdNext = SCREEN_MAIN;
			}
			if (command == cmdSubmit) {
				inputForm = null;
				GameScreen.setActive(true);
				if (screenId == SCREEN_LOGIN) {
					values[VALUE_USERNAME] = inputName.getString();
					values[VALUE_PASSWORD] = inputSecond.getString();
					sendLogin();
				} else if (screenId == SCREEN_CREATE_ACCOUNT) {
					values[VALUE_USERNAME] = inputName.getString();
					values[VALUE_CONTACT] = inputSecond.getString();
					sendCreateAccount(false);
				} else if (screenId == SCREEN_JOIN_LEAGUE) {
					leagueCode = inputName.getString();
					sendJoinLeague();
				} else if (screenId == SCREEN_CREATE_LEAGUE) {
					leagueName = inputName.getString();
					sendCreateLeague();
				}
				saveState();
			}
		}
	}

	/**
	 * A new Menu is built each time, and soft keys are cleared before the new ones are set. The
	 * last addItem argument matches a case in handleResult's item switch, for example 10 starts
	 * the statistics requests; -1 matches none. Among soft key codes, handleResult treats 5 and 7
	 * as back, 1 and 2 as confirm and 11 as cancel.
	 */
	private void showScreen(int id) {
		screen = new Menu();
		GameScreen.clearSoftKeys();
		switch (id) {
		case SCREEN_MAIN:
			screen.init(0, 6, 1);
			screen.setTitle(GameScreen.getText(249), 1);
			if (isLoggedIn()) {
				screen.addItem(0, 0, GameScreen.getText(251), null, 10);
				screen.addItem(1, 0, GameScreen.getText(252) + " (" + values[VALUE_USERNAME] + ")", null, 2);
				if (isInLeague()) screen.addItem(2, 0, GameScreen.getText(285), null, 13);
				else {
					screen.addItem(2, 0, GameScreen.getText(286), null, 11);
					screen.addItem(3, 0, GameScreen.getText(287), null, 12);
				}
				screen.addItem(4, 0, GameScreen.getText(61), null, 3);
				// A locked line showing how many finished runs have not been reported yet.
				screen.addItem(5, 0, GameScreen.getText(273) + " " + stats[STAT_UNSENT], null, -1);
				screen.setLocked(5, 1);
			} else {
				screen.addItem(0, 0, GameScreen.getText(259), null, 0);
				screen.addItem(1, 0, GameScreen.getText(266), null, 1);
				screen.addItem(2, 0, GameScreen.getText(61), null, 3);
			}
			screen.setCommands(0, 0);
			screen.setCommands(5, 1);
			break;
		case SCREEN_ACCOUNT_CREATED:
			screen.init(1, 1, 0);
			screen.setTitle(GameScreen.getText(264), 1);
			screen.addItem(0, 1, GameScreen.formatString(GameScreen.getText(265), new String[] {
					values[VALUE_USERNAME] }), null, -1);
			screen.setCommands(1, 0);
			break;
		case SCREEN_CREATE_ACCOUNT:
			if (useInputForms) {
				screen = null;
				GameScreen.setActive(false);
				inputName = new TextField(GameScreen.getText(260), "", 15, TextField.ANY);
				inputSecond = new TextField(GameScreen.getText(261), "", 15, TextField.PHONENUMBER);
				inputForm = new Form(GameScreen.getText(259));
				inputForm.append(inputName);
				inputForm.append(inputSecond);
				cmdBack = new Command(GameScreen.getText(224), Command.SCREEN, 0);
				cmdSubmit = new Command(GameScreen.getText(259), Command.OK, 0);
				cmdCancel = new Command(GameScreen.getText(226), Command.BACK, 0);
				inputForm.addCommand(cmdBack);
				inputForm.addCommand(cmdSubmit);
				inputForm.addCommand(cmdCancel);
				inputForm.setCommandListener(this);
				Display.getDisplay(GameMidlet.getInstance()).setCurrent(inputForm);
			} else {
				screen.init(0, 3, 4);
				screen.setTitle(GameScreen.getText(259), 1);
				screen.setInputItem(0, 0, "", GameScreen.getText(260), null, 12, -1);
				screen.setInputItem(1, 2, "", GameScreen.getText(261), null, 20, -1);
				screen.addItem(2, 0, GameScreen.getText(259), null, 19);
				screen.setCommands(1, 0);
				screen.setCommands(5, 1);
			}
			break;
		case SCREEN_CONNECTING:
			screen.init(1, 1, 0);
			screen.setTitle(GameScreen.getText(271), 1);
			screen.addItem(0, 1, GameScreen.getText(263), null, -1);
			screen.setCommands(11, 1);
			break;
		case SCREEN_INFO:
			screen.init(1, 1, 0);
			screen.setTitle(GameScreen.getText(61), 1);
			screen.addItem(0, 1, GameScreen.getText(255), null, -1);
			screen.setCommands(5, 1);
			break;
		case SCREEN_LOGIN:
			if (useInputForms) {
				screen = null;
				GameScreen.setActive(false);
				inputName = new TextField(GameScreen.getText(260), "", 15, TextField.ANY);
				inputSecond = new TextField(GameScreen.getText(262), "", 15, TextField.NUMERIC);
				inputForm = new Form(GameScreen.getText(266));
				inputForm.append(inputName);
				inputForm.append(inputSecond);
				cmdBack = new Command(GameScreen.getText(224), Command.SCREEN, 0);
				cmdSubmit = new Command(GameScreen.getText(266), Command.OK, 0);
				cmdCancel = new Command(GameScreen.getText(226), Command.BACK, 0);
				inputForm.addCommand(cmdBack);
				inputForm.addCommand(cmdSubmit);
				inputForm.addCommand(cmdCancel);
				inputForm.setCommandListener(this);
				Display.getDisplay(GameMidlet.getInstance()).setCurrent(inputForm);
			} else {
				screen.init(0, 3, 4);
				screen.setTitle(GameScreen.getText(266), 1);
				screen.setInputItem(0, 0, values[VALUE_USERNAME], GameScreen.getText(260), null, 12, -1);
				screen.setInputItem(1, 3, values[VALUE_PASSWORD], GameScreen.getText(262), null, 4, -1);
				screen.addItem(2, 0, GameScreen.getText(266), null, 18);
				screen.setCommands(1, 0);
				screen.setCommands(5, 1);
			}
			break;
		case SCREEN_LOGOUT:
			screen.init(1, 1, 0);
			screen.setTitle(GameScreen.getText(252), 1);
			screen.addItem(0, 1, GameScreen.getText(253), null, -1);
			screen.setCommands(2, 0);
			screen.setCommands(7, 1);
			break;
		case SCREEN_ERROR:
			screen.init(1, 1, 0);
			screen.setTitle(GameScreen.getText(269), 1);
			screen.addItem(0, 1, GameScreen.getText(270) + "\\n" + values[VALUE_ERROR] + "(" + stats[STAT_ERROR_CODE] + ")", null, -1);
			screen.setCommands(5, 1);
			break;
		case SCREEN_CREATE_LEAGUE:
			if (useInputForms) {
				screen = null;
				GameScreen.setActive(false);
				inputName = new TextField(GameScreen.getText(288), "", 15, TextField.ANY);
				inputForm = new Form(GameScreen.getText(286));
				inputForm.append(inputName);
				cmdBack = new Command(GameScreen.getText(224), Command.SCREEN, 0);
				cmdSubmit = new Command(GameScreen.getText(286), Command.OK, 0);
				cmdCancel = new Command(GameScreen.getText(226), Command.BACK, 0);
				inputForm.addCommand(cmdBack);
				inputForm.addCommand(cmdSubmit);
				inputForm.addCommand(cmdCancel);
				inputForm.setCommandListener(this);
				Display.getDisplay(GameMidlet.getInstance()).setCurrent(inputForm);
			} else {
				screen.init(0, 3, 4);
				screen.setTitle(GameScreen.getText(286), 1);
				screen.setInputItem(0, 0, "", GameScreen.getText(288), null, 12, -1);
				screen.addItem(2, 0, GameScreen.getText(286), null, 20);
				screen.setCommands(1, 0);
				screen.setCommands(5, 1);
			}
			break;
		case SCREEN_LEAGUE_CREATED:
			screen.init(1, 1, 0);
			screen.setTitle(GameScreen.getText(290), 1);
			screen.addItem(0, 1, GameScreen.formatString(GameScreen.getText(289), new String[] {
					values[VALUE_LEAGUE_NAME], values[VALUE_LEAGUE_CODE] }), null, -1);
			screen.setCommands(1, 0);
			break;
		case SCREEN_LEAGUE_JOINED:
			screen.init(1, 1, 0);
			screen.setTitle(GameScreen.getText(291), 1);
			screen.addItem(0, 1, GameScreen.formatString(GameScreen.getText(292), new String[] {
					values[VALUE_LEAGUE_NAME], values[VALUE_LEAGUE_CODE] }), null, -1);
			screen.setCommands(1, 0);
			break;
		case SCREEN_JOIN_LEAGUE:
			if (useInputForms) {
				screen = null;
				GameScreen.setActive(false);
				inputName = new TextField(GameScreen.getText(293), "", 15, TextField.ANY);
				inputForm = new Form(GameScreen.getText(287));
				inputForm.append(inputName);
				cmdBack = new Command(GameScreen.getText(224), Command.SCREEN, 0);
				cmdSubmit = new Command(GameScreen.getText(287), Command.OK, 0);
				cmdCancel = new Command(GameScreen.getText(226), Command.BACK, 0);
				inputForm.addCommand(cmdBack);
				inputForm.addCommand(cmdSubmit);
				inputForm.addCommand(cmdCancel);
				inputForm.setCommandListener(this);
				Display.getDisplay(GameMidlet.getInstance()).setCurrent(inputForm);
			} else {
				screen.init(0, 2, 4);
				screen.setTitle(GameScreen.getText(287), 1);
				screen.setInputItem(0, 0, "", GameScreen.getText(293), null, 10, -1);
				screen.addItem(1, 0, GameScreen.getText(287), null, 21);
				screen.setCommands(1, 0);
				screen.setCommands(5, 1);
			}
			break;
		case SCREEN_LEAVE_LEAGUE:
			screen.init(1, 1, 0);
			screen.setTitle(GameScreen.getText(285), 1);
			screen.addItem(0, 1, GameScreen.getText(294), null, -1);
			screen.setCommands(2, 0);
			screen.setCommands(7, 1);
			break;
		case SCREEN_STATISTICS:
			screen.init(0, 5, 1);
			screen.setTitle(GameScreen.getText(249), 1);
			screen.addItem(0, 0, GameScreen.getText(295), null, 14);
			if (isInLeague()) {
				screen.addItem(1, 0, GameScreen.getText(296), null, 15);
				screen.addItem(2, 0, GameScreen.getText(298), null, 16);
			}
			screen.addItem(3, 0, GameScreen.getText(281), null, 17);
			// The extra statistics entry appears only when a second global table was received and
			// is non-empty.
			if (values[VALUE_GLOBAL_TABLE_2] != null && !values[VALUE_GLOBAL_TABLE_2].equals("")) {
				screen.addItem(4, 0, GameScreen.getText(297), null, 22);
			}
			screen.setCommands(0, 0);
			screen.setCommands(5, 1);
			break;
		case SCREEN_STATISTICS_GLOBAL:
			screen.init(1, 1, 0);
			screen.setTitle(GameScreen.getText(295), 1);
			screen.addItem(0, 1, values[VALUE_GLOBAL_TABLE], null, -1);
			screen.setCommands(5, 1);
			break;
		case SCREEN_STATISTICS_LEAGUE:
			screen.init(1, 1, 0);
			screen.setTitle(GameScreen.getText(296), 1);
			screen.addItem(0, 1, values[VALUE_LEAGUE_TABLE], null, -1);
			screen.setCommands(5, 1);
			break;
		case SCREEN_LEAGUE_INFO: {
			screen.init(1, 1, 0);
			screen.setTitle(GameScreen.getText(298), 1);
			String info = "";
			// An empty name or the "X" marker yields no name line; the code line appears only when
			// a code is stored.
			if (!values[VALUE_LEAGUE_NAME].equals("") && !values[VALUE_LEAGUE_NAME].equals("X")) {
				info = GameScreen.formatString(GameScreen.getText(299), new String[] { values[VALUE_LEAGUE_NAME] });
			}
			if (!values[VALUE_LEAGUE_CODE].equals("")) {
				info = info + "\\n" + GameScreen.formatString(GameScreen.getText(300), new String[] { values[VALUE_LEAGUE_CODE] });
			}
			screen.addItem(0, 1, info + "\\n" + GameScreen.getText(301) + "\\n" + values[VALUE_USERNAME] + "\\n" + values[VALUE_LEAGUE_MEMBERS], null, -1);
			screen.setCommands(5, 1);
			break;
		}
		case SCREEN_COUNTDOWN: {
			screen.init(1, 1, 0);
			screen.setTitle(GameScreen.getText(304), 1);

			// Picks the largest non-zero unit. 97,200,000 ms remaining gives 1620 minutes, 27
			// hours and 1 day, so the days text shows 1. Under one hour the minutes text is used,
			// and once the deadline has passed the amount is negative.
			int minutes = (int) (remainingTime() / 60000L);
			int hours = minutes / 60;
			int days = hours / 24;
			String format;
			int amount;
			if (days > 0) {
				format = GameScreen.getText(307);
				amount = days;
			} else if (hours > 0) {
				format = GameScreen.getText(306);
				amount = hours;
			} else {
				format = GameScreen.getText(305);
				amount = minutes;
			}
			screen.addItem(0, 1, GameScreen.formatString(format, new String[] { "" + amount }) + " " + GameScreen.getText(308), null, -1);
			screen.setCommands(1, 0);
			break;
		}
		case SCREEN_UPDATE:
			screen.init(1, 1, 0);
			screen.setTitle(GameScreen.getText(302), 1);
			screen.addItem(0, 1, GameScreen.getText(303), null, -1);
			screen.setCommands(2, 0);
			screen.setCommands(7, 1);
			break;
		case SCREEN_NOT_REGISTERED:
			screen.init(1, 1, 0);
			screen.setTitle(GameScreen.getText(249), 1);
			screen.addItem(0, 1, GameScreen.getText(309), null, -1);
			screen.setCommands(2, 0);
			screen.setCommands(7, 1);
			break;
		case SCREEN_STATISTICS_WEEKLY:
			screen.init(1, 1, 0);
			screen.setTitle(GameScreen.getText(281), 1);
			screen.addItem(0, 1, values[VALUE_WEEKLY_TABLE], null, -1);
			screen.setCommands(5, 1);
			break;
		case SCREEN_MORE_STATISTICS:
			screen.init(0, 2, 1);
			screen.setTitle(GameScreen.getText(297), 1);
			screen.addItem(0, 0, GameScreen.getText(295), null, 23);
			if (isInLeague()) {
				screen.addItem(1, 0, GameScreen.getText(296), null, 24);
			}
			screen.setCommands(0, 0);
			screen.setCommands(5, 1);
			break;
		case SCREEN_MORE_GLOBAL:
			screen.init(1, 1, 0);
			screen.setTitle(GameScreen.getText(295), 1);
			screen.addItem(0, 1, values[VALUE_GLOBAL_TABLE_2], null, -1);
			screen.setCommands(5, 1);
			break;
		case SCREEN_MORE_LEAGUE:
			screen.init(1, 1, 0);
			screen.setTitle(GameScreen.getText(296), 1);
			screen.addItem(0, 1, values[VALUE_LEAGUE_TABLE_2], null, -1);
			screen.setCommands(5, 1);
			break;
		default:
			break;
		}
		// Set only after the build, so the handlers that read screenId see the screen actually
		// shown.
		screenId = id;
		screen.layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		screen.refresh();
	}

	/**
	 * result[0] is 0 for a soft key and 1 for a menu item; result[1] is the key or item code.
	 * Returns true only to close the client.
	 */
	private boolean handleResult(int[] result) {
		int newScreenId;
		// soft key result
		if (result[0] == 0) {
			if (result[1] != 1 && result[1] != 2) {
				if (result[1] == 5 || result[1] == 7) {
					if (screenId == SCREEN_MORE_GLOBAL || screenId == SCREEN_MORE_LEAGUE) {
						newScreenId = SCREEN_MORE_STATISTICS;
					} else if (screenId == SCREEN_STATISTICS_GLOBAL || screenId == SCREEN_STATISTICS_LEAGUE
							|| screenId == SCREEN_LEAGUE_INFO || screenId == SCREEN_STATISTICS_WEEKLY
							|| screenId == SCREEN_MORE_STATISTICS) {
						newScreenId = SCREEN_STATISTICS;
					} else {
						// && binds tighter than ||, so the update screen closes the client only in
						// menu mode, while the main and not-registered screens close it in either
						// mode.
						if (screenId == SCREEN_MAIN || screenId == SCREEN_NOT_REGISTERED || screenId == SCREEN_UPDATE && mode == MODE_MENU) {
							return true;
						}
						newScreenId = SCREEN_MAIN;
					}
					screenIdNext = newScreenId;
				} else if (result[1] == 11) {
					cancelled = true;
				}
			} else if (screenId == SCREEN_LOGOUT) {
				// Logging out only clears the local session; no request is sent.
				values[VALUE_SESSION] = "";
				screenIdNext = SCREEN_MAIN;
			} else if (screenId == SCREEN_LEAVE_LEAGUE) {
				sendLeaveLeague();
			} else if (screenId == SCREEN_UPDATE) {
				if (isLoggedIn()) {
					sendTournamentCurrent();
				} else {
					screenIdNext = SCREEN_MAIN;
				}
			} else {
				// Confirming the countdown closes the client; on the four confirmation screens it
				// returns to the main menu.
				if (screenId == SCREEN_COUNTDOWN) {
					return true;
				}
				if (screenId == SCREEN_ACCOUNT_CREATED || screenId == SCREEN_LEAGUE_CREATED
						|| screenId == SCREEN_LEAGUE_JOINED || screenId == SCREEN_NOT_REGISTERED) {
					screenIdNext = SCREEN_MAIN;
				}
			}
		// menu item action
		} else if (result[0] == 1) {
			switch (result[1]) {
			case 0:
				screenIdNext = SCREEN_CREATE_ACCOUNT;
				break;
			case 1:
				screenIdNext = SCREEN_LOGIN;
				break;
			case 2:
				screenIdNext = SCREEN_LOGOUT;
				break;
			case 3:
				screenIdNext = SCREEN_INFO;
				break;
			case 10:
				// Statistics need a known tournament id and a deadline not yet passed; otherwise
				// the update screen offers a fresh fetch. Unsent runs are reported first and the
				// chain continues from that reply.
				if (stats[STAT_GLOBAL_TOURNAMENT] != -1 && remainingTime() >= 0L) {
					if (stats[STAT_UNSENT] > 0) {
						sendReportStats(SUBMIT_RUN);
						break;
					}
					sendLeaderBoard(REQ_GETWEEKLYVALUES);
					break;
				}
				screenIdNext = SCREEN_UPDATE;
				break;
			case 11:
				screenIdNext = SCREEN_CREATE_LEAGUE;
				break;
			case 12:
				screenIdNext = SCREEN_JOIN_LEAGUE;
				break;
			case 13:
				screenIdNext = SCREEN_LEAVE_LEAGUE;
				break;
			case 14:
				screenIdNext = SCREEN_STATISTICS_GLOBAL;
				break;
			case 15:
				screenIdNext = SCREEN_STATISTICS_LEAGUE;
				break;
			case 16:
				screenIdNext = SCREEN_LEAGUE_INFO;
				break;
			case 17:
				screenIdNext = SCREEN_STATISTICS_WEEKLY;
				break;
			case 18:
				if (!useInputForms) {
					values[VALUE_USERNAME] = screen.getInputText(0);
					values[VALUE_PASSWORD] = screen.getInputText(1);
					sendLogin();
				}
				break;
			case 19:
				if (!useInputForms) {
					values[VALUE_USERNAME] = screen.getInputText(0);
					values[VALUE_CONTACT] = screen.getInputText(1);
					sendCreateAccount(false);
				}
				break;
			case 20:
				if (!useInputForms) {
					leagueName = screen.getInputText(0);
					sendCreateLeague();
				}
				break;
			case 21:
				if (!useInputForms) {
					leagueCode = screen.getInputText(0);
					sendJoinLeague();
				}
				break;
			case 22:
				screenIdNext = SCREEN_MORE_STATISTICS;
				break;
			case 23:
				screenIdNext = SCREEN_MORE_GLOBAL;
				break;
			case 24:
				screenIdNext = SCREEN_MORE_LEAGUE;
				break;
			default:
				break;
			}
		}
		// Every result that does not close the client saves state, including plain screen changes.
		saveState();
		return false;
	}

	/**
	 * Record layout: 10 ints from stats, 20 UTF strings from values, the deadline as a long, then
	 * 15 history strings row by row. Nulls are replaced by "" in the arrays themselves before
	 * writing. loadState must read the same order; any failure is silently ignored.
	 */
	private static void saveState() {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytestream);
		try {
			int i = 0;
			for (i = 0; i < 10; i++)
				dataOut.writeInt(stats[i]);
			for (i = 0; i < 20; i++) {
				if (values[i] == null)
					values[i] = "";
				dataOut.writeUTF(values[i]);
			}
			dataOut.writeLong(sendTimeDeadline);
			for (i = 0; i < 5; i++) {
				for (int j = 0; j < 3; j++) {
					if (leagueHistory[i][j] == null) {
						leagueHistory[i][j] = "";
					}
					dataOut.writeUTF(leagueHistory[i][j]);
				}
			}
			dataOut.close();
			GameScreen.writeRecord("ML", bytestream.toByteArray());
		} catch (Exception exception) {}
	}

	/**
	 * With no record, the constructor defaults stay. With a short or corrupt record, fields read
	 * before the failure keep their loaded values and the rest keep their defaults.
	 */
	private static void loadState() {
		byte[] record;
		if ((record = GameScreen.readRecord("ML")) != null) {
			DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(record));
			try {
				int i = 0;
				for (i = 0; i < 10; i++)
					stats[i] = dataIn.readInt();
				for (i = 0; i < 20; i++) {
					values[i] = dataIn.readUTF();
				}
				sendTimeDeadline = dataIn.readLong();

				for (i = 0; i < 5; i++) {
					for (int j = 0; j < 3; j++) {
						leagueHistory[i][j] = dataIn.readUTF();
					}
				}
				dataIn.close();
			} catch (Exception exception) {}
		}
	}

	// Keeps the five most recent users with their league at the front of the list.
	private static void updateLeagueHistory() {
		// A login searches rows 0 to 4 for the username. If it is found at row f, that row's
		// league is restored and rows 0 to f-1 move down one. If it is not found, i stays 4, so
		// rows 0 to 3 move down and the oldest row is lost. Either way row 0 is then rewritten.
		// History [A,B,C,D,E] with a login by C becomes [C,A,B,D,E]; a new user F gives
		// [F,A,B,C,D].
		if (requestType == LOGIN) {
			int i = 4;
			int f = 0;
			while (f < 5) {
				if (!leagueHistory[f][0].equals(values[VALUE_USERNAME])) {
					// A user not in the history, and one found below row 0, differ from the last
					// player, so the game is reset and the best score cleared.
					if (f == 4) {
						values[VALUE_LEAGUE_NAME] = "";
						values[VALUE_LEAGUE_CODE] = "";
						DCWasabi.resetGame();
						stats[STAT_BEST_SCORE] = 0;
					}
					f++;
					continue;
				}
				values[VALUE_LEAGUE_NAME] = leagueHistory[f][1];
				values[VALUE_LEAGUE_CODE] = leagueHistory[f][2];
				i = f;
				if (f != 0) {
					DCWasabi.resetGame();
					stats[STAT_BEST_SCORE] = 0;
				}
				break;
			}
			for (int g = i - 1; g >= 0; g--) {
				for (int h = 0; h < 3; h++)
					leagueHistory[(g + 1)][h] = leagueHistory[g][h];
			}
		} else if (requestType == CREATEACCOUNT) {
			// A new account never starts in a league; all other request types just rewrite row 0
			// from the current values.
			values[VALUE_LEAGUE_NAME] = "";
			values[VALUE_LEAGUE_CODE] = "";
		}
		leagueHistory[0][0] = values[VALUE_USERNAME];
		leagueHistory[0][1] = values[VALUE_LEAGUE_NAME];
		leagueHistory[0][2] = values[VALUE_LEAGUE_CODE];
		saveState();
	}

	private static boolean isLoggedIn() {
		if (!values[VALUE_SESSION].equals(""))
			return true;
		return false;
	}

	private static boolean isInLeague() {
		// Any non-empty name counts as membership, including the "X" marker stored on error 1203.
		if (values[VALUE_LEAGUE_NAME].equals("")
				|| values[VALUE_LEAGUE_NAME] == null)
			return false;
		return true;
	}

	public static boolean isTimerSet() {
		// True whenever a deadline was ever received, even one already in the past.
		if (sendTimeDeadline != 0L)
			return true;
		return false;
	}

	private static long remainingTime() {
		// Negative once the deadline has passed; a deadline never set gives a large negative
		// value.
		return sendTimeDeadline - System.currentTimeMillis();
	}

	public static int getRound() {
		return stats[STAT_ROUND];
	}

	/**
	 * Posts the queued body to url and reads the whole reply into memory. On any failure it keeps
	 * the exception text and leaves received null. Only a thread that is still current publishes
	 * its result and switches status to responding, which update then polls.
	 */
	public final void run() {
		HttpConnection connection = null;
		// The body is read once here, and its length sets Content-Length.
		byte[] request = data;
		DataInputStream received = null;
		String error = "";
		try {
			connection = (HttpConnection) Connector.open(url);

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setRequestProperty("Accept-Language", GameScreen.getLocaleName());
			connection.setRequestProperty("Content-Length", "" + request.length);

			DataOutputStream outputStream = connection.openDataOutputStream();
			outputStream.write(request);
			try {
				outputStream.close();
			} catch (IOException ioException) {}
			// MicroEmulator's close() also closes the reply stream: read the reply before the connection closes
			DataInputStream inputStream = connection.openDataInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			for (int b; (b = inputStream.read()) != -1;) reply.write(b);
			inputStream.close();
			received = new DataInputStream(new ByteArrayInputStream(reply.toByteArray()));
		} catch (Exception exception) {
			error = exception.toString();
		} finally {
			try {
				// If Connector.open failed, connection is null and the NullPointerException is
				// swallowed here.
				connection.close();
			} catch (Exception exception) {}
		}
		// a request that was cancelled meanwhile leaves the reply, the error and the status to the one that replaced it
		synchronized (TournamentClient.class) {
			if (requestThread == Thread.currentThread()) {
				responseStream = received;
				if (received == null) values[VALUE_ERROR] = error;
				status = STATUS_RESPONDING;
			}
		}
	}

	/**
	 * Values passed to setMode and compared with mode throughout the class.
	 */
	public static final int MODE_PAUSE = 0;
	public static final int MODE_MENU = 1;
}
