/*
 * Tests Installer end to end by launching it in a separate JVM and building a replacement jar on
 * the fly whose main class records how it was started. The success test checks that the old jar
 * gets the new jar's bytes, and that the new jar is then launched from the old jar's folder with
 * the remaining arguments. The failure test checks for exit code 1, the logged message, and that
 * the old jar stays unchanged. run and log share the temporary folder, where the child writes
 * log.txt.
 */
package tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 在子进程里运行Installer.main，检查退出码、文件和log.txt。
 */
public class InstallerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The app inside the new jar: writes its arguments and working folder to run.txt there. */
	public static class Helper {
		public static void main(String[] args) throws Exception {
			// Each argument goes on its own line, followed by the working folder, so the test can
			// compare a single string.
			String s = String.join("\n", args) + "\n" + System.getProperty("user.dir");
			Files.write(new File("run.txt").toPath(), s.getBytes("UTF-8"));
		}
	}

	@Test
	public void installsAndLaunchesNewJar() throws Exception {
		File newJar = tmp.newFile("new.jar");
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Helper.class.getName());
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(newJar), m)) {
			// Only Helper's class file is packed; Helper needs nothing but the JDK, so the jar
			// runs on its own.
			String name = Helper.class.getName().replace('.', '/') + ".class";
			jar.putNextEntry(new JarEntry(name));
			// The relative path assumes the tests run from the project root after the test classes
			// are compiled.
			jar.write(Files.readAllBytes(new File("target/test-classes", name).toPath()));
		}
		// The folder name contains a space, and the test never creates this folder itself.
		File appDir = new File(tmp.getRoot(), "my app");
		File oldJar = new File(appDir, "old.jar");

		// In the first argument, the text after the second ';' stays whole: "-a;b" and the
		// separate "c" both reach Helper, as want shows.
		assertEquals(0, run(oldJar + ";" + newJar + ";-a;b", "c"));
		assertArrayEquals(Files.readAllBytes(newJar.toPath()), Files.readAllBytes(oldJar.toPath()));
		File ran = new File(appDir, "run.txt");
		String want = "-a;b\nc\n" + appDir.getCanonicalPath(), got = "";
		// The new jar may still be running after Installer returns, so poll for up to 300 × 100 ms
		// = 30 s.
		for (int i = 0; i < 300 && !got.equals(want); i++) {
			Thread.sleep(100);
			got = ran.exists() ? read(ran) : "";
		}
		assertEquals(want, got);
		assertTrue(log().contains("successfully exit"));
	}

	@Test
	public void failsWithExitCodeOne() throws Exception {
		assertEquals(1, run());
		assertTrue(log().contains("no argument found"));
		assertEquals(1, run("old.jar"));
		assertTrue(log().contains("invalid args"));

		File oldJar = tmp.newFile("old.jar");
		Files.write(oldJar.toPath(), "old".getBytes("UTF-8"));
		// The new jar does not exist, so installing must fail before old.jar is touched.
		assertEquals(1, run(oldJar + ";" + new File(tmp.getRoot(), "missing.jar")));
		assertEquals("old", read(oldJar));
	}

	/** Runs Installer in a child JVM whose first class-path entry lies in tmp, so log.txt goes there. */
	private int run(String... args) throws Exception {
		String cp = new File(tmp.getRoot(), "installer.jar") + File.pathSeparator + new File("target/classes").getAbsolutePath();
		List<String> cmd = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp, "tool.Installer"));
		cmd.addAll(Arrays.asList(args));
		// inheritIO shows the child's output in the test log, and waitFor returns the child's exit
		// code.
		return new ProcessBuilder(cmd).inheritIO().start().waitFor();
	}

	private String log() throws Exception {
		return read(new File(tmp.getRoot(), "log.txt"));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
