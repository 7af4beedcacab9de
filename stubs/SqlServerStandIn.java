// Stand-in for Microsoft SQL Server, which can't be had here. It speaks the part of TDS 7.4 that the
// mssql-jdbc driver needs for the migration form, in clear (no TLS): the login check, the validation
// query "SELECT <integer>" and the collation query
// "SELECT CONVERT(varchar(n), DATABASEPROPERTYEX(<name>, 'Collation'))", as a SQL batch or through
// sp_executesql. Any other request gets an error. One login and the databases with their collations
// come from the command line:
//   java stubs/SqlServerStandIn.java [--port N] USER PASSWORD DATABASE=COLLATION...

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlServerStandIn {

  static final Pattern SELECT_INTEGER = Pattern.compile("(?i)\\s*SELECT\\s+(-?\\d{1,9})\\s*;?\\s*");
  static final Pattern SELECT_COLLATION = Pattern.compile("(?i)\\s*SELECT\\s+CONVERT\\s*\\(\\s*varchar"
          + "\\s*\\(\\s*(\\d+)\\s*\\)\\s*,\\s*DATABASEPROPERTYEX\\s*\\(\\s*(@\\w+|N?'[^']*')\\s*,\\s*"
          + "'Collation'\\s*\\)\\s*\\)\\s*(?:AS\\s+)?(\\w*)\\s*;?\\s*");
  /** Latin1_General code page 1252, the collation this server sends with every varchar value */
  static final byte[] LATIN1_COLLATION = { 0x09, 0x04, (byte) 0xD0, 0x00, 0x34 };
  static final int SP_EXECUTESQL = 10;

  static String user;
  static String password;
  static final Map<String, String> databases = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  public static void main(String[] args) throws IOException {
    int port = 1433;
    int i = 0;
    if (args.length > 1 && args[0].equals("--port")) {
      port = Integer.parseInt(args[1]);
      i = 2;
    }
    if (args.length < i + 2) {
      System.err.println("usage: java SqlServerStandIn.java [--port N] USER PASSWORD DATABASE=COLLATION...");
      System.exit(2);
    }
    user = args[i];
    password = args[i + 1];
    for (i += 2; i < args.length; i++) {
      String[] nameAndCollation = args[i].split("=", 2);
      databases.put(nameAndCollation[0], nameAndCollation[1]);
    }
    try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
      System.out.println("SQL Server stand-in listening on " + server.getLocalSocketAddress()
              + " with databases " + databases);
      while (true) {
        Socket socket = server.accept();
        new Thread(() -> serve(socket)).start();
      }
    }
  }

  static void serve(Socket socket) {
    try (Socket s = socket) {
      DataInputStream in = new DataInputStream(s.getInputStream());
      OutputStream out = s.getOutputStream();
      int[] type = new int[1];
      for (ByteBuffer message; (message = read(in, type)) != null;) {
        Reply reply = new Reply();
        switch (type[0]) {
          case 0x12:
            prelogin(reply);
            break;
          case 0x10:
            login(message, reply);
            break;
          case 0x01:
            skipAllHeaders(message);
            answer(utf16(message, message.remaining() / 2), new HashMap<>(), reply, 0xFD);
            break;
          case 0x03:
            rpc(message, reply);
            break;
          case 0x06:
            reply.done(0xFD, 0x0020, 0);
            break;
          default:
            reply.fail(0xFD, 50000, 16, "The SQL Server stand-in does not take TDS packets of type " + type[0]);
        }
        reply.send(out);
      }
    } catch (IOException e) {
      System.err.println("SQL Server stand-in: " + e);
    }
  }

  /** Reads one TDS message, joining its packets; null at the end of the stream. */
  static ByteBuffer read(DataInputStream in, int[] type) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] header = new byte[8];
    do {
      try {
        in.readFully(header);
      } catch (EOFException e) {
        return null;
      }
      type[0] = header[0] & 0xFF;
      byte[] data = new byte[((header[2] & 0xFF) << 8 | (header[3] & 0xFF)) - 8];
      in.readFully(data);
      body.write(data, 0, data.length);
    } while ((header[1] & 0x01) == 0);
    return ByteBuffer.wrap(body.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
  }

  /** Answers PRELOGIN with the server version and ENCRYPT_NOT_SUP, so the session stays in clear. */
  static void prelogin(Reply reply) {
    reply.write(new byte[] { 0x00, 0, 11, 0, 6, 0x01, 0, 17, 0, 1, (byte) 0xFF }, 0, 11);
    reply.write(new byte[] { 15, 0, 0x07, (byte) 0xD0, 0, 0, 0x02 }, 0, 7);
  }

  static void login(ByteBuffer login, Reply reply) {
    String loginUser = login7Text(login, 40, false);
    String loginPassword = login7Text(login, 44, true);
    String database = login7Text(login, 68, false);
    System.out.println("login " + loginUser + " to database " + database);
    if (!loginUser.equals(user) || !loginPassword.equals(password)) {
      reply.fail(0xFD, 18456, 14, "Login failed for user '" + loginUser + "'.");
    } else if (!databases.containsKey(database)) {
      reply.fail(0xFD, 4060, 11, "Cannot open database \"" + database
              + "\" requested by the login. The login failed.");
    } else {
      Reply change = new Reply();
      change.u8(1);
      change.bvarchar(database);
      change.bvarchar("master");
      reply.token(0xE3, change);
      // This collation change always sends LATIN1_COLLATION, whatever collation the command line
      // gives the database; SQL Server sends the database's own default collation here.
      change = new Reply();
      change.u8(7);
      change.u8(LATIN1_COLLATION.length);
      change.write(LATIN1_COLLATION, 0, LATIN1_COLLATION.length);
      change.u8(0);
      reply.token(0xE3, change);
      Reply ack = new Reply();
      ack.u8(1);
      ack.write(new byte[] { 0x74, 0, 0, 0x04 }, 0, 4);
      ack.bvarchar("SQL Server stand-in");
      ack.write(new byte[] { 15, 0, 0x07, (byte) 0xD0 }, 0, 4);
      reply.token(0xAD, ack);
      change = new Reply();
      change.u8(4);
      // The packet size sent back is the one the client asked for in LOGIN7, unchanged; SQL Server
      // may answer with a size of its own.
      change.bvarchar(String.valueOf(login.getInt(8)));
      change.bvarchar("4096");
      reply.token(0xE3, change);
      reply.done(0xFD, 0, 0);
    }
  }

  /** A LOGIN7 text field from its offset and length at {@code at}; passwords are scrambled bytewise. */
  static String login7Text(ByteBuffer login, int at, boolean scrambled) {
    int offset = login.getShort(at) & 0xFFFF;
    byte[] text = new byte[(login.getShort(at + 2) & 0xFFFF) * 2];
    for (int i = 0; i < text.length; i++) {
      int b = login.get(offset + i) & 0xFF;
      if (scrambled) {
        b ^= 0xA5;
        b = (b << 4 | b >> 4) & 0xFF;
      }
      text[i] = (byte) b;
    }
    return new String(text, StandardCharsets.UTF_16LE);
  }

  static void skipAllHeaders(ByteBuffer message) {
    message.position(message.getInt(0));
  }

  /** sp_executesql: the statement, its parameter declarations, then the values in that order. */
  static void rpc(ByteBuffer rpc, Reply reply) {
    skipAllHeaders(rpc);
    int nameLength = rpc.getShort() & 0xFFFF;
    if (nameLength != 0xFFFF || rpc.getShort() != SP_EXECUTESQL) {
      reply.fail(0xFE, 2812, 16, "The SQL Server stand-in runs no stored procedure but sp_executesql.");
      return;
    }
    rpc.getShort();
    List<String> values = new ArrayList<>();
    while (rpc.hasRemaining()) {
      int nameChars = rpc.get() & 0xFF;
      rpc.position(rpc.position() + 2 * nameChars + 1); // the name, then the status flags
      int type = rpc.get() & 0xFF;
      if (type != 0xE7 && type != 0xEF) {
        reply.fail(0xFE, 50000, 16, "The SQL Server stand-in takes only nvarchar parameters, not type " + type);
        return;
      }
      int maxLength = rpc.getShort() & 0xFFFF;
      rpc.position(rpc.position() + LATIN1_COLLATION.length);
      if (maxLength == 0xFFFF) {
        values.add(plp(rpc));
      } else {
        int length = rpc.getShort() & 0xFFFF;
        values.add(length == 0xFFFF ? null : utf16(rpc, length / 2));
      }
    }
    Map<String, String> parameters = new HashMap<>();
    if (values.size() > 1) {
      Matcher declared = Pattern.compile("@\\w+").matcher(values.get(1));
      for (int i = 2; i < values.size() && declared.find(); i++) {
        parameters.put(declared.group().toUpperCase(), values.get(i));
      }
    }
    answer(values.isEmpty() ? "" : values.get(0), parameters, reply, 0xFE);
  }

  /** A partially length-prefixed (nvarchar(max)) value: its chunks up to the empty one. */
  static String plp(ByteBuffer rpc) {
    if (rpc.getLong() == -1) {
      return null;
    }
    StringBuilder value = new StringBuilder();
    for (int chunk; (chunk = rpc.getInt()) != 0;) {
      value.append(utf16(rpc, chunk / 2));
    }
    return value.toString();
  }

  static String utf16(ByteBuffer buffer, int chars) {
    byte[] text = new byte[chars * 2];
    buffer.get(text);
    return new String(text, StandardCharsets.UTF_16LE);
  }

  /** Runs one statement; {@code doneToken} is DONE for a batch and DONEPROC for sp_executesql. */
  static void answer(String sql, Map<String, String> parameters, Reply reply, int doneToken) {
    System.out.println("run " + sql + " " + parameters);
    Matcher integer = SELECT_INTEGER.matcher(String.valueOf(sql));
    Matcher collation = SELECT_COLLATION.matcher(String.valueOf(sql));
    Reply columns = new Reply();
    columns.u16(1);
    columns.u32(0);
    if (integer.matches()) {
      columns.u16(0);
      columns.write(new byte[] { 0x26, 4, 0 }, 0, 3);
      reply.raw(0x81, columns);
      reply.u8(0xD1);
      reply.u8(4);
      reply.u32(Integer.parseInt(integer.group(1)));
    } else if (collation.matches()) {
      String name = collation.group(2);
      name = name.startsWith("@") ? parameters.get(name.toUpperCase())
              : name.substring(name.indexOf('\'') + 1, name.length() - 1);
      String value = name == null ? null : databases.get(name);
      int width = Integer.parseInt(collation.group(1));
      columns.u16(0x0001);
      columns.u8(0xA7);
      columns.u16(width);
      columns.write(LATIN1_COLLATION, 0, LATIN1_COLLATION.length);
      columns.bvarchar(collation.group(3));
      reply.raw(0x81, columns);
      reply.u8(0xD1);
      if (value == null) {
        reply.u16(0xFFFF);
      } else {
        byte[] bytes = value.substring(0, Math.min(width, value.length())).getBytes(StandardCharsets.ISO_8859_1);
        reply.u16(bytes.length);
        reply.write(bytes, 0, bytes.length);
      }
    } else {
      reply.fail(doneToken, 50000, 16, "The SQL Server stand-in does not run: " + sql);
      return;
    }
    if (doneToken == 0xFE) {
      reply.done(0xFF, 0x0010, 1);
      reply.u8(0x79);
      reply.u32(0);
      reply.done(0xFE, 0, 0);
    } else {
      reply.done(0xFD, 0x0010, 1);
    }
  }

  /** A message being built, little-endian as TDS tokens are, then sent as one tabular result. */
  static class Reply extends ByteArrayOutputStream {

    void u8(int value) {
      write(value);
    }

    void u16(int value) {
      write(value);
      write(value >> 8);
    }

    void u32(int value) {
      u16(value);
      u16(value >>> 16);
    }

    void bvarchar(String text) {
      u8(text.length());
      byte[] bytes = text.getBytes(StandardCharsets.UTF_16LE);
      write(bytes, 0, bytes.length);
    }

    /** A token whose body follows its type with no length. */
    void raw(int type, Reply body) {
      u8(type);
      write(body.buf, 0, body.count);
    }

    /** A token whose body follows its type and a two-byte length. */
    void token(int type, Reply body) {
      u8(type);
      u16(body.count);
      write(body.buf, 0, body.count);
    }

    void done(int type, int status, long rows) {
      u8(type);
      u16(status);
      u16(0);
      u32((int) rows);
      u32((int) (rows >>> 32));
    }

    /** An ERROR token, then the done token of the given type with its error status. */
    void fail(int doneType, int number, int severity, String text) {
      System.out.println("error " + number + ": " + text);
      Reply error = new Reply();
      error.u32(number);
      error.u8(1);
      error.u8(severity);
      error.u16(text.length());
      byte[] bytes = text.getBytes(StandardCharsets.UTF_16LE);
      error.write(bytes, 0, bytes.length);
      error.bvarchar("SQL Server stand-in");
      error.bvarchar("");
      error.u32(1);
      token(0xAA, error);
      done(doneType, 0x0002, 0);
    }

    void send(OutputStream out) throws IOException {
      // Every reply goes out as one packet marked end of message, with session id 0 and packet id
      // 1, whatever its size. SQL Server splits a message into packets no longer than the
      // negotiated packet size and puts the session's id in the header.
      byte[] header = { 0x04, 0x01, (byte) ((count + 8) >> 8), (byte) (count + 8), 0, 0, 1, 0 };
      out.write(header);
      out.write(buf, 0, count);
      out.flush();
    }
  }
}
