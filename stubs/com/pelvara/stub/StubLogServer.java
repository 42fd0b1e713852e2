// Stand-in for the log service, which can't be had here. It serves LogService's two calls over
// TFramedTransport and TBinaryProtocol, as KKClient speaks them, on 127.0.0.1 and the port that
// its configuration names: getConf gives the app configuration read from a properties file, and
// sendLog checks each upload, appends it to an output file and prints it. It uses no android
// class, since it runs outside Robolectric.
//
// Usage: StubLogServer CONFIG OUTPUT (stubs/logserver.properties is a sample CONFIG)
package com.pelvara.stub;

import com.pelvara.common.beans.LogData;
import com.pelvara.common.logservice.AppConf;
import com.pelvara.common.logservice.LogConf;
import com.pelvara.util.GzipBytes;
import com.pelvara.util.KryoUtil;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;

public class StubLogServer implements TProcessor {

    private final AppConf appConf;
    private final int port;
    private final Path output;
    private final TServer server;
    private Thread thread;

    /**
     * Reads the configuration and binds the port; serve() or start() then answers the calls.
     * CONFIG keys: port, appToken, appStatus, threshMAX, sVersion, and for each log NAME
     * log.NAME.status, log.NAME.threshNum, log.NAME.threshTime and log.NAME.define (its Rule).
     */
    public StubLogServer(String configPath, String outputPath) throws IOException, TTransportException {
        Properties conf = new Properties();
        InputStream in = new FileInputStream(configPath);
        try {
            conf.load(in);
        } finally {
            in.close();
        }
        port = number(conf, "port");
        appConf = new AppConf();
        appConf.setAppToken(conf.getProperty("appToken"));
        appConf.setAppStatus(number(conf, "appStatus"));
        appConf.setThreshMAX(number(conf, "threshMAX"));
        appConf.setSVersion(number(conf, "sVersion"));
        Map<String, LogConf> logs = new HashMap<String, LogConf>();
        for (String key : conf.stringPropertyNames()) {
            if (key.startsWith("log.") && key.endsWith(".define")) {
                String name = key.substring("log.".length(), key.length() - ".define".length());
                LogConf logConf = new LogConf();
                logConf.setLogStatus(number(conf, "log." + name + ".status"));
                logConf.setThreshNum(number(conf, "log." + name + ".threshNum"));
                logConf.setThreshTime(number(conf, "log." + name + ".threshTime"));
                logConf.setLogDefine(conf.getProperty(key));
                logs.put(name, logConf);
            }
        }
        appConf.setLogConf(logs);
        output = Paths.get(outputPath);

        TServerSocket socket = new TServerSocket(new InetSocketAddress("127.0.0.1", port));
        server = new TSimpleServer(new TServer.Args(socket).processor(this)
                .transportFactory(new TFramedTransport.Factory())
                .protocolFactory(new TBinaryProtocol.Factory()));
    }

    private static int number(Properties conf, String key) {
        String value = conf.getProperty(key);
        if (value == null) {
            throw new IllegalArgumentException("configuration lacks " + key);
        }
        return Integer.parseInt(value.trim());
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: StubLogServer CONFIG OUTPUT");
            System.exit(2);
        }
        StubLogServer stub = new StubLogServer(args[0], args[1]);
        System.out.println("stand-in log server on 127.0.0.1:" + stub.port + ", app "
                + stub.appConf.getAppToken() + ", logs " + stub.appConf.getLogConf().keySet()
                + ", uploads appended to " + args[1]);
        stub.serve();
    }

    /**
     * Answers calls until stop().
     */
    public void serve() {
        server.serve();
    }

    /**
     * serve() on a daemon thread.
     */
    public void start() {
        thread = new Thread(new Runnable() {
            public void run() {
                serve();
            }
        }, "stub-log-server");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Closes the port and, after start(), waits up to 5 s for the serving thread to end: a thread
     * blocked in accept can still take one connection that arrives before it wakes.
     */
    public void stop() {
        server.stop();
        if (thread != null) {
            try {
                thread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * An unknown token gives 1 byte, the client's own version nothing, else the gzipped Kryo
     * AppConf.
     */
    ByteBuffer getConf(String token, int cVersion) throws IOException {
        if (!appConf.getAppToken().equals(token)) {
            return ByteBuffer.wrap(new byte[1]);
        }
        if (cVersion == appConf.getSVersion()) {
            return ByteBuffer.allocate(0);
        }
        return ByteBuffer.wrap(GzipBytes.compressToByte(KryoUtil.writeObject(appConf)));
    }

    /**
     * Takes an upload of the configured app for the named log, with data; anything else, an
     * undecodable one too, is refused.
     */
    boolean sendLog(String logName, ByteBuffer data) {
        LogData logData;
        try {
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            logData = (LogData) KryoUtil.readObject(GzipBytes.uncompress(bytes));
        } catch (Exception e) {
            System.err.println("undecodable upload of " + logName + ": " + e);
            return false;
        }
        if (!appConf.getAppToken().equals(logData.getAppName())
                || !Objects.equals(logName, logData.getLogName())
                || logData.getData() == null || logData.getData().isEmpty()) {
            return false;
        }
        String upload = "upload " + logName + " app=" + logData.getAppName() + " date="
                + logData.getWriteDate() + " common=" + new TreeMap<String, String>(logData.getCommonMap())
                + "\n" + logData.getData();
        synchronized (this) {
            try {
                Files.write(output, upload.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                System.err.println("cannot append to " + output + ": " + e);
                return false;
            }
            System.out.print(upload);
            System.out.flush();
        }
        return true;
    }

    /**
     * One CALL in, one REPLY out: field 0 of the result struct holds the answer.
     */
    @Override
    public void process(TProtocol in, TProtocol out) throws TException {
        TMessage call = in.readMessageBegin();
        Map<Short, Object> args = new HashMap<Short, Object>();
        in.readStructBegin();
        while (true) {
            TField field = in.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            if (field.type == TType.STRING) {
                args.put(field.id, in.readBinary());
            } else if (field.type == TType.I32) {
                args.put(field.id, in.readI32());
            } else {
                TProtocolUtil.skip(in, field.type);
            }
            in.readFieldEnd();
        }
        in.readStructEnd();
        in.readMessageEnd();

        if ("getConf".equals(call.name)) {
            ByteBuffer conf;
            try {
                Integer cVersion = (Integer) args.get((short) 2);
                conf = getConf(text(args.get((short) 1)), cVersion == null ? 0 : cVersion);
            } catch (IOException e) {
                throw new TException(e);
            }
            out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
            out.writeStructBegin(new TStruct("getConf_result"));
            out.writeFieldBegin(new TField("success", TType.STRING, (short) 0));
            out.writeBinary(conf);
        } else if ("sendLog".equals(call.name)) {
            ByteBuffer data = (ByteBuffer) args.get((short) 4);
            boolean taken = data != null && sendLog(text(args.get((short) 3)), data);
            out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
            out.writeStructBegin(new TStruct("sendLog_result"));
            out.writeFieldBegin(new TField("success", TType.BOOL, (short) 0));
            out.writeBool(taken);
        } else {
            out.writeMessageBegin(new TMessage(call.name, TMessageType.EXCEPTION, call.seqid));
            new TApplicationException(TApplicationException.UNKNOWN_METHOD,
                    "Invalid method name: '" + call.name + "'").write(out);
            out.writeMessageEnd();
            out.getTransport().flush();
            return;
        }
        out.writeFieldEnd();
        out.writeFieldStop();
        out.writeStructEnd();
        out.writeMessageEnd();
        out.getTransport().flush();
    }

    private static String text(Object binary) {
        if (binary == null) {
            return null;
        }
        ByteBuffer buffer = ((ByteBuffer) binary).duplicate();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
