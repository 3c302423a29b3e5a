// Stands in for YouTube's RTMP ingestion servers (primary live2 and backup live2b): Debian's nginx with its
// RTMP module on 127.0.0.1, recording each published stream to <dir>/rec and reporting publish and play
// to the YouTubeStandIn.
package com.telveno.livestream.host.youtube;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Ingest {
    /**
     * The local RTMP port is 19350, while the ingestion addresses YouTube hands out use RTMP's
     * default port 1935.
     */
    public static final int PORT = 19350;
    private final File dir;
    private final int apiPort;
    private Process nginx;

    public Ingest(File dir, YouTubeStandIn api) {
        this.dir = dir.getAbsoluteFile();
        this.apiPort = api.port;
        api.ingest = this;
    }

    public File recordDir() { return new File(dir, "rec"); }

    public synchronized void start() throws IOException, InterruptedException {
        recordDir().mkdirs();
        StringBuilder c = new StringBuilder();
        if ("root".equals(System.getProperty("user.name"))) c.append("user root;\n");
        c.append("daemon off;\nmaster_process off;\nerror_log ").append(dir).append("/error.log info;\npid ").append(dir).append("/nginx.pid").append(";\n")
                .append("load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\nevents { worker_connections 128; }\n")
                .append("rtmp {\n server {\n  listen 127.0.0.1:").append(PORT).append(";\n  drop_idle_publisher 30s;\n");
        String cb = "http://127.0.0.1:" + apiPort + "/ingest/";
        for (String app : new String[]{"live2", "live2b"})
            c.append("  application ").append(app).append(" {\n   live on;\n   record all;\n   record_path ").append(recordDir())
                    .append(";\n   record_unique on;\n   record_suffix -").append(app).append(".flv;\n")
                    .append("   on_publish ").append(cb).append("publish;\n   on_publish_done ").append(cb).append("publish_done;\n")
                    .append("   on_play ").append(cb).append("play;\n   on_play_done ").append(cb).append("play_done;\n  }\n");
        c.append(" }\n}\n");
        File conf = new File(dir, "nginx.conf");
        Files.writeString(conf.toPath(), c);
        File log = new File(dir, "error.log");
        nginx = new ProcessBuilder("/usr/sbin/nginx", "-p", dir + "/", "-c", conf.getPath(), "-e", log.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "nginx.out")).start();
        for (int i = 0; i < 100 && nginx.isAlive(); i++) {
            try (Socket ignored = new Socket("127.0.0.1", PORT)) { return; } catch (IOException e) { Thread.sleep(100); }
        }
        stop();
        throw new IOException("nginx did not start, see " + log + " and " + new File(dir, "nginx.out"));
    }

    public synchronized void stop() throws InterruptedException {
        if (nginx == null) return;
        nginx.destroy();
        if (!nginx.waitFor(5, TimeUnit.SECONDS)) nginx.destroyForcibly().waitFor();
        nginx = null;
    }

    /** Recordings of a stream name (both ingest servers), oldest first. */
    public List<File> recordings(String streamName) {
        File[] fs = recordDir().listFiles((d, n) -> n.startsWith(streamName + "-") && n.endsWith(".flv"));
        List<File> l = new ArrayList<>(Arrays.asList(fs == null ? new File[0] : fs));
        l.sort(Comparator.comparingLong(File::lastModified));
        return l;
    }

    public File latestRecording(String streamName) {
        List<File> l = recordings(streamName);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }
}
