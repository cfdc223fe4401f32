/*
 * Builds sample book archives for tests: copies stubs/book/sample to a temp directory, applies
 * text replacements to its manifest.xml, writes any replaced or added files, and packs the result
 * with BookPacker. Also holds one book server for the whole test run, started on first use; server
 * and restartServer are synchronized, so tests on several threads still share a single instance.
 */
package pl.evrelia.mbook;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import stub.book.BookPacker;
import stub.bookserver.BookServer;

/** The sample book and the book server stand-in, as the tests use them. */
public class TestBooks {

	/**
	 * Static, so every test class in the JVM shares this one server until restartServer replaces
	 * it.
	 */
	private static BookServer server;

	/** The book server stand-in, started once; it points the app's settings at itself. */
	public static synchronized BookServer server() throws Exception {
		if (server == null)
			server = BookServer.start(new File("stubs/bookserver/catalogue"));
		return server;
	}

	/** A new start on the same ports: its new realm makes the JDK ask for credentials again. */
	public static synchronized BookServer restartServer() throws Exception {
		// Nulling the field makes server() start a fresh instance.
		server().stop();
		server = null;
		return server();
	}

	/**
	 * Packs the sample book into out; each pair of edits replaces a text of its manifest.xml.
	 */
	public static File sampleBook(File out, String... manifestEdits) throws Exception {
		return sampleBookWith(out, java.util.Collections.<String, String>emptyMap(), manifestEdits);
	}

	/**
	 * As sampleBook, with files of the book (such as "tasks/task3.xml") replaced or added: path to text.
	 */
	public static File sampleBookWith(File out, java.util.Map<String, String> bookFiles, String... manifestEdits) throws Exception {
		Path source = new File("stubs/book/sample").toPath();
		Path copy = Files.createTempDirectory("sample");
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk yields a directory before its contents, so every folder exists before
			// files are copied into it.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = copy.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Path manifest = copy.resolve("manifest.xml");
		String text = new String(Files.readAllBytes(manifest), "UTF-8");
		// Edits are taken in pairs and applied in order, each replacing every occurrence; a
		// trailing odd edit is ignored. Example: ("a", "b", "c") only replaces a with b.
		for (int i = 0; i + 1 < manifestEdits.length; i += 2)
			text = text.replace(manifestEdits[i], manifestEdits[i + 1]);
		Files.write(manifest, text.getBytes("UTF-8"));
		// These files are written after the manifest edits, so a manifest.xml entry here overrides
		// them; the folder of an added path must already exist.
		for (java.util.Map.Entry<String, String> file : bookFiles.entrySet())
			Files.write(copy.resolve(file.getKey()), file.getValue().getBytes("UTF-8"));
		out.getParentFile().mkdirs();
		BookPacker.pack(copy.toFile(), out);
		return out;
	}
}
