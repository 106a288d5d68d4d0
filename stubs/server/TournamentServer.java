/*
 * Stand-in for the game's tournament server (the real one belongs to the game's maker and cannot be had).
 * It answers every POST that TournamentClient sends to <p string 4>services/hybrid/<service>, reading the
 * DataOutputStream body in the client's order and replying in readResponse's order: int 0 and the fields,
 * or an error code and a message. All state is in memory: accounts with a 4-digit PIN (printed here; the
 * real server sends it to the contact), sessions, leagues with generated join codes, best scores per
 * tournament and round, and weekly run totals. A round lasts roundMs (one UTC day); tournament id =
 * 2 * round + k for TR-k (TR-0 global, TR-1 league), so an id names its round.
 * Run: java stubs/server/TournamentServer.java [port]   (binds 127.0.0.1, port 8765 by default)
 * Tests: TournamentServer.start(port) returns the running HttpServer (fresh state).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TournamentServer {
	static final String[] KEYS = { "TR-0", "TR-1" }, NAMES = { "Global", "League" };
	static long roundMs = 86400000L;

	static class Account { String name, contact, pin; League league; }
	static class League { int id; String name, code; List<Account> members = new ArrayList<Account>(); }
	static class Session { Account user; int lastRun, lastAmount; }
	static class Entry { Account user; League league; int score; }
	static class Fail extends Exception { final int code; Fail(int c, String m) { super(m); code = c; } }

	static Map<String, Account> accounts;      // by lower-case name
	static Map<String, Session> sessions;
	static Map<String, League> leagues;        // by join code
	static List<League> allLeagues;            // every league ever created, by id - 1
	static Map<Long, List<Entry>> scores;      // best score per tournament id, in order of first report
	static Map<Long, List<Entry>> weekly;      // run totals per week
	static final Random random = new Random();

	public static HttpServer start(int port) throws IOException {
		accounts = new HashMap<String, Account>(); sessions = new HashMap<String, Session>();
		leagues = new HashMap<String, League>(); allLeagues = new ArrayList<League>();
		scores = new HashMap<Long, List<Entry>>(); weekly = new HashMap<Long, List<Entry>>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/services/hybrid/", TournamentServer::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		start(port);
		System.out.println("Tournament stand-in on http://localhost:" + port + "/ (p string 4)");
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			DataInputStream in = new DataInputStream(ex.getRequestBody());
			in.readUTF(); in.readUTF(); in.readUTF(); // client id "85", game id (p string 2), MIDlet-Version
			answer(path.substring(path.lastIndexOf('/') + 1), in, out);
		} catch (Fail f) {
			bytes.reset(); out.writeInt(f.code); out.writeUTF(f.getMessage());
		} catch (IOException | RuntimeException e) { // short body, bad number
			bytes.reset(); out.writeInt(1000); out.writeUTF("Bad request");
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, bytes.size());
		ex.getResponseBody().write(bytes.toByteArray());
		ex.close();
	}

	static void answer(String service, DataInputStream in, DataOutputStream out) throws IOException, Fail {
		long now = System.currentTimeMillis(), round = now / roundMs, week = (now / 86400000L + 3) / 7;
		if (service.equals("login")) {
			Account a = accounts.get(in.readUTF().toLowerCase());
			String pin = in.readUTF();
			in.readUTF(); // flags "0"
			if (a == null) throw new Fail(1101, "Unknown user");
			if (!a.pin.equals(pin)) throw new Fail(1102, "Wrong password");
			Session s = new Session();
			s.user = a;
			String id;
			do id = Long.toHexString(random.nextLong()); while (sessions.containsKey(id));
			sessions.put(id, s);
			out.writeInt(0); out.writeUTF(id);
		} else if (service.equals("createAccount") || service.equals("createVAccount")) {
			String name = in.readUTF(), contact = in.readUTF();
			in.readUTF(); in.readUTF(); in.readUTF(); in.readUTF(); // game locale, device locale, flags, consent
			Account a = accounts.get(name.toLowerCase());
			if (service.equals("createAccount")) {
				if (name.trim().length() == 0 || a != null) throw new Fail(1103, "User name not available");
				a = new Account(); a.name = name; a.contact = contact;
				accounts.put(name.toLowerCase(), a);
			} else if (a == null || !a.contact.equals(contact)) throw new Fail(1101, "Unknown user"); // V: new PIN
			a.pin = String.valueOf(1000 + random.nextInt(9000));
			System.out.println("PIN for " + a.name + " (" + contact + "): " + a.pin);
			out.writeInt(0);
		} else if (service.equals("createLeague") || service.equals("joinLeague")) {
			Account a = session(in).user;
			String arg = in.readUTF();
			League l = null;
			if (a.league != null) throw new Fail(1203, "You are already in league " + a.league.name);
			if (service.equals("createLeague")) {
				for (League o : leagues.values()) if (o.name.equalsIgnoreCase(arg.trim())) l = o;
				if (arg.trim().length() == 0 || l != null) throw new Fail(1204, "League name not available");
				l = new League(); l.name = arg.trim(); l.id = allLeagues.size() + 1;
				do l.code = code(); while (leagues.containsKey(l.code));
				leagues.put(l.code, l); allLeagues.add(l);
			} else if ((l = leagues.get(arg)) == null) throw new Fail(1205, "Unknown league code");
			l.members.add(a); a.league = l;
			out.writeInt(0); out.writeInt(l.id); out.writeUTF(l.name); out.writeUTF(l.code);
			out.writeBoolean(l.members.get(0) == a); // founder
		} else if (service.equals("getLeagueRecipients")) {
			Account a = member(in);
			List<Entry> board = board(2 * round + 1);
			out.writeInt(0); out.writeInt(a.league.members.size() - 1);
			for (Account m : a.league.members) {
				if (m == a) continue;
				int best = 0;
				for (Entry e : board) if (e.user == m && e.league == a.league) best = e.score;
				out.writeUTF(m.name); out.writeUTF(m == a.league.members.get(0) ? "founder" : "member"); out.writeUTF("" + best);
			}
		} else if (service.equals("leaveLeague")) {
			Account a = member(in);
			a.league.members.remove(a);
			if (a.league.members.isEmpty()) leagues.remove(a.league.code);
			a.league = null;
			out.writeInt(0);
		} else if (service.equals("tournamentCurrent")) {
			Account a = session(in).user;
			out.writeInt(0);
			for (String key : in.readUTF().split(",")) {
				int k = key.equals(KEYS[0]) ? 0 : key.equals(KEYS[1]) ? 1 : -1;
				if (k < 0) continue;
				List<Row> rows = rows(2 * round + k, a);
				int own = 0;
				for (Row r : rows) if (r.own) own = r.score;
				out.writeBoolean(true); out.writeUTF(key); out.writeInt((int) (2 * round + k)); out.writeInt((int) round);
				out.writeLong((round + 1) * roundMs - now); // time left in the round
				out.writeUTF(NAMES[k]); out.writeInt(rows.size()); out.writeInt(own);
			}
			out.writeBoolean(false);
		} else if (service.equals("tournamentReportStats")) {
			Account a = session(in).user;
			long id = tournament(in.readUTF(), round, a);
			if (id / 2 != round) throw new Fail(1301, "This tournament round is over");
			Matcher m = Pattern.compile("\"(TR-\\d+)-C-\\d+\":\\[(-?\\d+)").matcher(in.readUTF());
			if (!m.find() || !m.group(1).equals(KEYS[(int) (id % 2)])) throw new Fail(1000, "Bad request");
			Entry e = entry(board(id), a, id % 2 == 0 ? null : a.league);
			e.score = Math.max(e.score, Integer.parseInt(m.group(2)));
			out.writeInt(0);
		} else if (service.equals("reportStats")) {
			Session s = session(in);
			int run = in.readInt(), lastRun = in.readInt(), amount = in.readInt();
			in.readUTF(); // always ""
			List<Entry> list = weekly.get(week);
			if (list == null) weekly.put(week, list = new ArrayList<Entry>());
			entry(list, s.user, null).score += run == s.lastRun ? amount - s.lastAmount : amount; // a resent run replaces itself
			s.lastRun = lastRun; s.lastAmount = amount;
			out.writeInt(0);
		} else if (service.equals("tournamentGetLeaderBoard") || service.equals("getLeaderBoard")) {
			Account a = session(in).user;
			int size = in.readInt(), offset = in.readInt();
			if (service.equals("getLeaderBoard")) {
				week -= in.readInt(); // weeks back (0)
				in.readInt();         // always -1
				List<Row> rows = new ArrayList<Row>();
				List<Entry> list = weekly.get(week);
				if (list != null) for (Entry e : list) rows.add(new Row(e.user.name, e.score, e.user == a));
				rows.sort((x, y) -> y.score - x.score);
				Row own = new Row("", 0, false);
				for (Row r : rows) if (r.own) own = r;
				out.writeInt(0); out.writeUTF("Week " + week); out.writeInt((int) week); out.writeInt(rows.size());
				out.writeInt(rows.indexOf(own) + 1); out.writeInt(own.score);
				tables(out, rows, size, offset, 1, -1, 0);
			} else {
				long id = tournament(in.readUTF(), round, a);
				int tables = in.readInt();
				out.writeInt(0); out.writeUTF(KEYS[(int) (id % 2)]); out.writeUTF(NAMES[(int) (id % 2)]); out.writeUTF("" + id / 2);
				tables(out, rows(id, a), size, offset, Math.max(1, Math.min(tables, 2)), id / 2, now);
			}
		} else throw new Fail(1000, "Unknown service " + service);
	}

	static class Row { String name; int score; boolean own; Row(String n, int s, boolean o) { name = n; score = s; own = o; } }

	/* Ranked rows of a tournament: players by best score (TR-0), or leagues by their members' sum (TR-1). */
	static List<Row> rows(long id, Account a) {
		List<Row> rows = new ArrayList<Row>();
		if (id % 2 == 0) {
			for (Entry e : board(id)) rows.add(new Row(e.user.name, e.score, e.user == a));
		} else {
			for (League l : allLeagues) {
				int sum = 0;
				boolean active = !l.members.isEmpty();
				for (Entry e : board(id)) if (e.league == l) { sum += e.score; active = true; }
				if (active) rows.add(new Row(l.name, sum, l == a.league));
			}
		}
		rows.sort((x, y) -> y.score - x.score);
		return rows;
	}

	/* Table 0: size rows with the requester's row at position offset (else the top); table 1: the top size rows.
	 * Cells: rank, name, score. roundNo < 0 = weekly format (no round fields). */
	static void tables(DataOutputStream out, List<Row> rows, int size, int offset, int count, long roundNo, long now) throws IOException {
		int own = -1;
		for (int i = 0; i < rows.size(); i++) if (rows.get(i).own) own = i;
		for (int t = 0; t < count; t++) {
			int from = t > 0 || own < 0 ? 0 : Math.max(0, Math.min(own - offset + 1, rows.size() - size));
			int n = Math.max(0, Math.min(size, rows.size() - from));
			out.writeBoolean(true); out.writeInt(n); out.writeInt(3); out.writeInt(rows.size()); out.writeInt(own + 1);
			if (roundNo >= 0) {
				out.writeInt((int) roundNo); out.writeUTF(t == 0 ? "Around you" : "Top " + size);
				out.writeLong(roundNo * roundMs); out.writeLong((roundNo + 1) * roundMs);
			}
			for (int i = from; i < from + n; i++) {
				out.writeUTF("" + (i + 1)); out.writeUTF(rows.get(i).name); out.writeUTF("" + rows.get(i).score);
			}
		}
		out.writeBoolean(false);
	}

	static List<Entry> board(long id) {
		List<Entry> list = scores.get(id);
		if (list == null) scores.put(id, list = new ArrayList<Entry>());
		return list;
	}

	static Entry entry(List<Entry> list, Account a, League l) {
		for (Entry e : list) if (e.user == a && e.league == l) return e;
		Entry e = new Entry();
		e.user = a; e.league = l;
		list.add(e);
		return e;
	}

	static Session session(DataInputStream in) throws IOException, Fail {
		Session s = sessions.get(in.readUTF());
		if (s == null) throw new Fail(1001, "Session expired, please log in again");
		return s;
	}

	static Account member(DataInputStream in) throws IOException, Fail {
		Account a = session(in).user;
		if (a.league == null) throw new Fail(1208, "You are not in a league");
		return a;
	}

	/* A tournament id the client sent back: one of this round or an earlier one; the league one needs a league. */
	static long tournament(String s, long round, Account a) throws Fail {
		long id;
		try { id = Long.parseLong(s); } catch (NumberFormatException e) { id = -1; }
		if (id < 0 || id / 2 > round) throw new Fail(1300, "Unknown tournament");
		if (id % 2 == 1 && a.league == null) throw new Fail(1208, "You are not in a league");
		return id;
	}

	static String code() {
		String chars = "abcdefghjkmnpqrstuvwxyz23456789", c = "";
		for (int i = 0; i < 6; i++) c += chars.charAt(random.nextInt(chars.length()));
		return c;
	}
}
