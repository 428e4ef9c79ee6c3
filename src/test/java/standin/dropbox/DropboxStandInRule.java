/*
 * TEST HELPER for the Dropbox stand-in (stubs/java/standin/dropbox/DropboxStandIn.java): a JUnit
 * rule giving each test an empty Dropbox, with the SDK's requests to the Dropbox hosts sent to it
 * (see stubs/java/standin/https/Handler.java).
 *   @Rule public DropboxStandInRule dropbox = new DropboxStandInRule();
 *   ... dropbox.file("/backup/database.bak") is that Dropbox file on disk.
 *   ... dropbox.space(bytes) leaves that test's Dropbox that much space.
 * With -Ddropbox.standin.url=<url> -Ddropbox.standin.dir=<folder> (a stand-in started outside, as
 * .ci/run does) it uses that one; else it starts one in-process on a free port, in a temp folder.
 */
package standin.dropbox;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DropboxStandInRule extends ExternalResource {
    private DropboxStandIn server;
    private DropboxStandIn limited;
    private File folder;

    @Override
    protected void before() throws IOException {
        String url = System.getProperty("dropbox.standin.url", "");
        String dir = System.getProperty("dropbox.standin.dir", "");
        if (!url.isEmpty() && !dir.isEmpty()) {
            folder = new File(dir);
            emptyFolder(folder);
        } else {
            folder = Files.createTempDirectory("dropbox-standin").toFile();
            server = new DropboxStandIn(0, folder).start();
            url = server.url();
        }
        for (String host : DropboxStandIn.HOSTS) {
            System.setProperty("standin.https." + host, url);
        }
    }

    @Override
    protected void after() {
        for (String host : DropboxStandIn.HOSTS) {
            System.clearProperty("standin.https." + host);
        }
        if (limited != null) {
            limited.stop();
            limited = null;
        }
        emptyFolder(folder);
        if (server != null) {
            server.stop();
            server = null;
            //noinspection ResultOfMethodCallIgnored
            folder.delete();
        }
    }

    /** The account's space in bytes; a stand-in started outside can't be told, so this test gets its own. */
    public void space(long bytes) throws IOException {
        DropboxStandIn s = server != null ? server : (limited = new DropboxStandIn(0, folder).start());
        s.space(bytes);
        for (String host : DropboxStandIn.HOSTS) {
            System.setProperty("standin.https." + host, s.url());
        }
    }

    /** The file kept for a Dropbox path such as "/backup/img/123". */
    public File file(String dropboxPath) {
        return new File(folder, dropboxPath.substring(1));
    }

    private static void emptyFolder(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                emptyFolder(child);
                //noinspection ResultOfMethodCallIgnored
                child.delete();
            }
        }
    }
}
