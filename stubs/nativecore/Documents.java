// Stand-in for the native library "ObvaviaMobileFramework" and the server's stand-in: the document library's documents.
package nativecore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * The documents of the document library, by logical path ("/", "/Reports/plan.txt"). The server
 * keeps them in the server folder's documents/; the app keeps its copies in its documents folder
 * under library/, where a directory whose list came from the server holds that list in a file
 * named .structure. A copy keeps the time of the server's file, so a copy changed since is newer
 * and a file changed on the server since is older.
 */
final class Documents {
    /** The app file system's logical path of the library: a path under it is one under the documents folder. */
    static final String LIBRARY = "/library";
    private static final String STRUCTURE = ".structure";

    /** The outcome of a request to the server: the error's message, null when it went well. */
    static final class Completed {
        final String error;

        Completed(String error) {
            this.error = error;
        }
    }

    private Documents() {
    }

    static File onServer(String path) {
        return new File(new File(Core.serverFolder(), "documents"), path);
    }

    static File local(String path) {
        return new File(Core.documentsFolder(), LIBRARY + path);
    }

    /** The document's path of an app file system path under the library. */
    static String path(String afsPath) {
        String path = afsPath.substring(LIBRARY.length());
        return path.isEmpty() ? "/" : path;
    }

    static boolean hasStructure(String dir) {
        return new File(local(dir), STRUCTURE).isFile();
    }

    /** The names in the directory: the app's copies and, once its list came, the server's. */
    static List<String> names(String dir) {
        TreeSet<String> names = new TreeSet<>();
        String[] local = local(dir).list();
        for (int i = 0; local != null && i < local.length; i++)
            if (!local[i].startsWith("."))
                names.add(local[i]);
        try {
            if (hasStructure(dir))
                names.addAll(Files.readAllLines(new File(local(dir), STRUCTURE).toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return new ArrayList<>(names);
    }

    static boolean isDirectory(String path) {
        return local(path).isDirectory() || onServer(path).isDirectory();
    }

    static boolean cameFromServer(String path) {
        return onServer(path).exists();
    }

    static boolean isUpToDate(String path) {
        File server = onServer(path);
        File local = local(path);
        return server.isDirectory() || !server.exists() || local.exists() && local.lastModified() >= server.lastModified();
    }

    static boolean isModifiedLocally(String path) {
        File server = onServer(path);
        File local = local(path);
        return server.isFile() && local.isFile() && local.lastModified() > server.lastModified();
    }

    /** Keeps the server's list of the directory. */
    static String retrieveStructure(String dir) throws IOException {
        String[] names = onServer(dir).list();
        if (names == null)
            return "The server has no folder " + dir;
        Arrays.sort(names);
        local(dir).mkdirs();
        Files.write(new File(local(dir), STRUCTURE).toPath(), Arrays.asList(names), StandardCharsets.UTF_8);
        return null;
    }

    /** Copies the server's document, or each document right in the server's directory, to the app. */
    static String download(String path) throws IOException {
        File server = onServer(path);
        if (!server.exists())
            return "The server has no document " + path;
        File[] files = server.isDirectory() ? server.listFiles() : new File[] {server};
        for (File file : files) {
            if (file.isFile()) {
                File local = server.isDirectory() ? new File(local(path), file.getName()) : local(path);
                local.getParentFile().mkdirs();
                Files.copy(file.toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        return null;
    }

    /** Copies the app's documents right in the directory to the server: new or changed ones, or all. */
    static String upload(String dir, boolean all) throws IOException {
        File[] files = local(dir).listFiles();
        File server = onServer(dir);
        server.mkdirs();
        for (int i = 0; files != null && i < files.length; i++) {
            File target = new File(server, files[i].getName());
            if (files[i].isFile() && !files[i].getName().startsWith(".")
                    && (all || !target.exists() || files[i].lastModified() > target.lastModified()))
                Files.copy(files[i].toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
        return null;
    }

    /** Deletes the app's copies right in the directory; only those the server has too when asked. */
    static void deleteLocal(String dir, boolean onlyOnServer) {
        File[] files = local(dir).listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            if (files[i].isFile() && !files[i].getName().startsWith(".")
                    && (!onlyOnServer || new File(onServer(dir), files[i].getName()).exists()))
                files[i].delete();
    }
}
