/*
 * Stand-in tool, not part of the app: it packs a plain folder into the app's book container for
 * runs and tests. The container is the one task.view.Utils.loadAssets reads: int count, then per
 * entry UTF name, int start, int size (start is an offset in the file), then the data. Names are
 * flat: the path inside the folder with '/' turned into '_'.
 */
package stub.book;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BookPacker
{
	public static void pack(File folder, File out) throws IOException
	{
		Path root = folder.toPath();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(root))
		{
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		// the header's length depends only on the names, so it is measured first
		ByteArrayOutputStream names = new ByteArrayOutputStream();
		DataOutputStream measure = new DataOutputStream(names);
		for (Path p : files)
		{
			measure.writeUTF(name(root, p));
		}
		int start = 4 + names.size() + 8 * files.size();
		try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(out)))
		{
			dos.writeInt(files.size());
			for (Path p : files)
			{
				int size = (int) Files.size(p);
				dos.writeUTF(name(root, p));
				dos.writeInt(start);
				dos.writeInt(size);
				start += size;
			}
			for (Path p : files)
			{
				Files.copy(p, dos);
			}
		}
	}

	private static String name(Path root, Path p)
	{
		return root.relativize(p).toString().replace(File.separatorChar, '/').replace('/', '_');
	}

	public static void main(String[] args) throws IOException
	{
		pack(new File(args[0]), new File(args[1]));
	}
}
