/*
 * Replaces an old jar with a new one, restarts it, and logs each step to log.txt. main opens the
 * log first. install then joins the command-line arguments with spaces and splits them on the
 * first two semicolons into an old path, a new path and optional launch args. It copies the new
 * file over the old one and starts "java -jar" on the old path. The static out stream is shared by
 * these steps and is set only by initLogFile.
 */
package tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 程序更新安装器。
 * <p>
 * 用新版本的jar包覆盖旧的jar包，然后调用java命令重新启动java软件。
 * 参数格式：旧jar路径;新jar路径;启动参数（可选）
 */
public class Installer {

	// 程序名字
	public static String NAME = "Kemesion Release Installer v1";

	/**
	 * 主方法。先调用initLogFile，保证整个程序过程都能被记录到日志文件里，
	 * 当程序出错时候，可以从日志文件里反应出整个安装过程。出现异常时记录异常
	 * 并调用System.exit(1)，正常完成时调用System.exit(0)。
	 */
	public static void main(String[] args) {
		try {
			// Must run before install, since install and its helpers print to out without a null
			// check.
			initLogFile();
			install(args);
		} catch (Exception e) {
			// out is still null when initLogFile failed before assigning it, so only the exit code
			// reports the error.
			if (out != null) {
				out.println("ERROR: " + e);
				e.printStackTrace(out);
				out.println("System.exit(1)");
				out.close();
			}
			System.exit(1);
		}

		out.println("successfully exit");
		out.close();
		System.exit(0);
	}

	/**
	 * 核心方法，负责覆盖jar包，调用java命令启动新版本程序等。
	 */
	private static void install(String[] args) throws Exception {

		String args_str = joinArgs(args);
		// The limit of 3 keeps later semicolons inside the launch args, e.g. "a.jar;b.jar;-x;y"
		// gives "a.jar", "b.jar" and "-x;y".
		String[] parts = args_str.split(";", 3);

		if (parts.length < 2) {
			throw new Exception("invalid args: " + args_str);
		}

		File f_old = new File(parts[0]);  //需要更新的jar
		File f_new = new File(parts[1]);   //新版本程序
		String extraArgs = parts.length == 2 ? "" : parts[2];

		out.println("copying " + f_new + " to " + f_old);
		copy(f_new, f_old);

		out.println("launching java app " + f_old);
		out.println("args = " + extraArgs);
		launchJar(f_old, extraArgs);
	}

	/**
	 * 将数组用空格拼接为一个字符串
	 */
	private static String joinArgs(String[] args) throws Exception {
		if (args.length == 0) {
			throw new Exception("no argument found");
		}

		StringBuilder b = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			// Joining with spaces rebuilds a path the shell split into several arguments, e.g.
			// "My" and "App/a.jar" become "My App/a.jar".
			b.append(args[i] + " ");
		}
		// Removes the trailing space; the builder is never empty here because args.length is at
		// least 1.
		b.deleteCharAt(b.length() - 1);
		return b.toString();
	}

	/**
	 * copy方法
	 * <p>
	 * 通过FileChannel把源文件的内容传送到目标文件，必要时先创建目标目录。
	 */
	private static void copy(File src, File dest) throws Exception {
		File destDir = dest.getParentFile();
		if (destDir != null) {
			// The result of mkdirs is not checked; a missing directory shows up when the output
			// stream opens.
			destDir.mkdirs();
		}
		try (FileInputStream fis = new FileInputStream(src);
				FileOutputStream fos = new FileOutputStream(dest)) {
			FileChannel inputChannel = fis.getChannel();
			FileChannel outputChannel = fos.getChannel();
			outputChannel.transferFrom(inputChannel, 0, src.length());
		}
	}

	/**
	 * 启动新的jar
	 * <p>
	 * 通过Runtime.exec在jar所在目录下启动一个新的进程，执行"java -jar"命令。
	 */
	private static void launchJar(File appJar, String args) throws Exception {
		String appJarPath = appJar.getAbsolutePath();// 新jar的绝对路径
		File userDir = appJar.getParentFile();
		// The quoted form appears only in the logged command; the executed array holds the
		// unquoted path as one element.
		if (appJarPath.contains(" ")) {
			// 如果jar带有空格，日志里加上双引号
			appJarPath = "\"" + appJarPath + "\"";
		}

		String cmd = "java -jar " + appJarPath;
		if (!args.equals("")) {
			cmd += " " + args;
		}

		out.println("run: " + cmd);
		// The jar path is one argument; the launch args are split on whitespace. A null environment
		// inherits this process's environment, and the working directory is the jar's folder. The
		// child is not waited for.
		List<String> cmdArray = new ArrayList<>(Arrays.asList("java", "-jar", appJar.getAbsolutePath()));
		StringTokenizer st = new StringTokenizer(args);
		while (st.hasMoreTokens()) {
			cmdArray.add(st.nextToken());
		}
		Runtime.getRuntime().exec(cmdArray.toArray(new String[0]), null, userDir);
	}

	/*+++++++++++++++++++以下为日志+++++++++++++++++++++++++*/
	private static final SimpleDateFormat yyyyMMdd_HHmmss = new SimpleDateFormat(
			"yyyyMMdd_HHmmss");

	private static String yyyyMMdd_HHmmss(Date d) {
		return yyyyMMdd_HHmmss.format(d);
	}

	private static String now() {
		return yyyyMMdd_HHmmss(new Date());
	}

	/**
	 * Shared by every step; main closes it just before System.exit.
	 */
	private static PrintStream out;

	/**
	 * 在java.class.path第一项所在目录下创建日志文件log.txt
	 */
	private static void initLogFile() throws FileNotFoundException {
		String value = System.getProperty("java.class.path");
		String[] paths = value.split(File.pathSeparator);
		File appFile = new File(paths[0]);
		// With classpath "/opt/app/installer.jar:/lib/x.jar" the log is /opt/app/log.txt; a bare
		// "installer.jar" has no parent, so the log lands in the working directory.
		File logFile = new File(appFile.getParentFile(), "log.txt");

		// Truncates any log.txt left by an earlier run.
		out = new PrintStream(logFile);
		out.println("log file for " + NAME + " started at " + now());
	}
}
