/*
 * Applies or rolls back an interactive patch that replaces files in an Apache installation with
 * the contents of a gzipped tar archive in the working directory. Applying first prompts for the
 * Apache, Tomcat and document root paths and reads the server name and port from Universal.conf.
 * It then backs up current files, extracts the archive over the Apache home and rewrites
 * placeholder tokens such as __INSTALL_PATH__ in the extracted files. All collected settings live
 * in static fields filled by the collect methods, so those must run before backup, extraction and
 * rewriting. A failure after the backup triggers a rollback that deletes archive files, copies the
 * backup back and prunes emptied folders.
 */
import com.ice.tar.TarEntry;
import com.ice.tar.TarHeader;
import com.ice.tar.TarInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Installation Patch for Apache Openssl Vulnerability
 */
public class PatchForApacheOpensll {
	/**
	 * Stored paths are normalised to this separator, so Windows paths are also handled as
	 * '/'-separated strings when concatenated and searched.
	 */
	private static final String PATH_SEPARATOR = "/";
	/**
	 * Relative name, resolved against the working directory; rollback reads the archive again to
	 * learn which files to delete, so it must still be present then.
	 */
	private static final String APACHE2_2_22_TAR_GZ = "apache2.2.22.tar.gz";
	/**
	 * Appended to the document root to form backupPath, under which the backup copies, the log
	 * files and the generated link script are all written.
	 */
	private static final String BACKUP_FOLDER = "infospc/backup/vpatch_ITNR-2.2_ApacheOpenssl-IV29878-988-0/";
	private static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("[yyyy/MM/dd HH:mm]\t");
	/**
	 * Folders under the Apache home whose direct files are scanned for placeholders on non-Windows
	 * systems; subfolders are not descended into, which is why nested folders appear as their own
	 * entries.
	 */
	private static final String apacheUpdateFolders[] = { "bin", "lib", "lib/apr-util-1", "lib/pkgconfig", "conf",
			"conf/extra", "conf/original", "conf/original/extra" };
	private static final String STR_EXIT = "exit";
	/**
	 * Set only by collectInfoHome; backup, rollback copying, log creation and the link script all
	 * build paths from it.
	 */
	private static String backupPath = null;
	/**
	 * Chosen on the first createLogFile call and reused afterwards, so a rollback after a failed
	 * apply writes into the same log file.
	 */
	private String log_file_path = null;
	private PrintStream logger = null;
	/**
	 * Turned on once a log stream opens; until then log calls are dropped, so earlier messages
	 * reach only the console.
	 */
	private static boolean bWLog = false;
	private static boolean isWin = true;
	private static boolean isHttps = false;
	/**
	 * Decides whether a failure in applyPatch rolls back or simply exits.
	 */
	private static boolean isBackedUp = false;

	/**
	 * Ends with '/' after formatPath, so archive member names and relative paths are appended by
	 * plain concatenation; null also tells rollback it was started on its own.
	 */
	private static String apacheHome = null;
	private static String tomcatHome = null;
	private static String serverName = null;
	/**
	 * Kept as a digit string; filled from webURL in parseUniversal, else defaulted to 443 or 80,
	 * and the user may override it.
	 */
	private static String webPort = null;
	private static String reporter22root = null;
	private static String infoHome = null;
	/**
	 * These three stay empty unless httpd.conf has the matching directives; they replace the
	 * email, user and group placeholders in .conf files.
	 */
	private static String strServerAdmin = "";
	private static String strUser = "";
	private static String strGroup = "";

	/**
	 * @param args
	 *            parameters rollback: if set this value, do rollback patch
	 */
	public static void main(String[] args) {
		String osName = System.getProperty("os.name");
		// Any os.name containing "windows" in any case selects the Windows path for backup and
		// configuration.
		isWin = (osName != null && osName.toLowerCase().indexOf("windows") != -1);

		// INFOHOME is required because getDocPath derives the default document root from it.
		infoHome = System.getenv("INFOHOME");
		if (infoHome == null || (infoHome.trim().length()) == 0) {
			System.out.println("The enviroment variable: INFOHOME is not defined, exit!");
			System.exit(1);
		}

		PatchForApacheOpensll patch = new PatchForApacheOpensll();

		// The confirmation only waits for Enter; the answer is ignored and a read error is
		// swallowed so the run goes on.
		try {
			patch.showConfirm("Please make sure your Apache server is shutdown!");
		} catch (Exception e) {
			// do nothing
		}

		// Only an exact first argument "rollback" selects rollback; any other argument applies the
		// patch.
		if (args != null && args.length > 0 && "rollback".equals(args[0])) {
			// With apacheHome still null, rollback prompts for the Apache home and document root
			// itself and starts a fresh log.
			patch.rollback(false);
			System.exit(0);
		} else {
			patch.applyPatch();
		}
	}

	private void verifyPatchStatus() {
		// An existing modules/mod_ssl.so is taken as the sign that the patch is installed; the
		// process then exits with status 0 before anything changes. It runs before the log exists,
		// so the message reaches only the console.
		File modSSL = new File(apacheHome.concat("modules/mod_ssl.so"));
		if (modSSL.exists()) {
			showProgress("Patch has already been applied, exit!");
			closeIOResource(logger);
			System.exit(0);
		}
	}

	private void applyPatch() {
		// Must come first: the log path depends on backupPath, which collectInfomation sets.
		collectInfomation();

		createLogFile(true, false);

		log("Starting apply the patch.");

		logInfomation();

		try {
			// Read before extraction, which may replace conf/httpd.conf, so the old User, Group
			// and ServerAdmin values survive into the new configuration.
			getCustomizedValueFromExistedHttpd();
			showProgress(new StringBuilder("Fetched httpd info:User=").append(strUser).append(" Group=")
					.append(strGroup).append(" ServerAdmin=").append(strServerAdmin).toString());
			if (isWin) {
				// On Windows the backup list doubles as the list of .conf files to rewrite, and
				// the map returned by unzipApacheTar is dropped.
				List<String> winPatchFileList = backupWindowsApache();
				// Set only after the backup returns; backup errors end the process through
				// exitOnError, so a failed backup never leads to a rollback.
				isBackedUp = true;
				unzipApacheTar();
				updateWinApacheConfFile(winPatchFileList);
			} else {
				backupUnixApache();
				isBackedUp = true;
				HashMap<String, List> linkFileList = unzipApacheTar();
				// Runs before the token rewrite, so the generated script's chmod of bin happens
				// first.
				setExecuteAndSoftLink(linkFileList);
				updateUnixApacheFiles();
			}

			showProgress("Patch installation is completed.");
			closeIOResource(logger);
		} catch (Exception e) {
			// Logged before the logger is closed so the failure trace lands in the file.
			log(e);
			showProgress("Patch installation is failed.");
			closeIOResource(logger);
			// The logger is closed by now; rollback reopens the same log path in append mode, so
			// rollback messages follow the failure trace. Before the backup nothing has been
			// changed, so there is nothing to roll back.
			if (isBackedUp)
				rollbackOnError(e);
			else
				exitOnError(e);
		}
	}

	private void copybackOldApache() {
		// Copies the whole backup tree back over the Apache home. The log files kept in the backup
		// root are skipped by copyApacheFiles, so they do not land in the Apache home. Any copy
		// error ends the process.
		showProgress("Begin to rollback Apache files...");
		try {
			copyApacheFiles(backupPath, apacheHome);
			showProgress("End of rollbacking old Apache files." + "\n");
		} catch (Exception e) {
			exitOnError(e);
		}
	}

	/**
	 * Backs up the old Apache folder, skipping htdocs and log files.
	 */
	private void backupUnixApache() {
		showProgress("Begin to backup old Apache files...");
		try {
			// backup Apache
			copyApacheFiles(apacheHome, backupPath);
			// Errors end the process before isBackedUp is set.
			showProgress("End of backuping old Apache files." + "\n");
		} catch (Exception e) {
			exitOnError(e);
		}
	}

	/**
	 * Copies each top-level entry of srcApache to the same relative place under destApache. Only a
	 * top-level htdocs folder (any case) and top-level .log files are skipped; .log files in
	 * subfolders are still copied. A missing source folder copies nothing.
	 */
	private void copyApacheFiles(String srcApache, String destApache) throws IOException {
		// list old Apache files
		File apacheFolder = new File(srcApache);
		if (!apacheFolder.exists())
			return;

		File[] subFiles = apacheFolder.listFiles();
		for (File subFile : subFiles) {
			if (subFile.getName().equalsIgnoreCase("htdocs"))
				continue;

			if (subFile.isFile() && subFile.getName().endsWith(".log"))
				continue;

			copyFile(subFile, srcApache, destApache);
		}
	}

	/**
	 * Backs up the old Apache files that the patch archive will replace.
	 */
	private List<String> backupWindowsApache() {

		try {
			// Member names are relative to the Apache home, so each one maps to both its old file
			// and its backup location.
			List<String> winPatchFileList = getZipContentsList(APACHE2_2_22_TAR_GZ);
			// backup Apache
			showProgress("Begin to backup old Apache files...");
			for (String patchFileName : winPatchFileList) {
				File oldApacheFile = new File(apacheHome.concat(patchFileName));
				File destFile = new File(backupPath.concat(patchFileName));
				// Members that do not yet exist in the old install are skipped by copyFile, so
				// rollback removes them by deletion alone.
				copyFile(oldApacheFile, destFile);
			}
			showProgress("End of backuping old Apache files." + "\n");

			return winPatchFileList;
		} catch (Exception e) {
			exitOnError(e);
			return null;
		}
	}

	/**
	 * Maps a file to its destination by finding srcFolderName in its absolute path (backslashes
	 * turned to '/') and replacing everything up to its end with destFolderName. With source
	 * /opt/apache/ and destination /b/, /opt/apache/conf/httpd.conf becomes /b/conf/httpd.conf.
	 * The first occurrence is used, and files whose path does not contain srcFolderName as written
	 * are skipped silently.
	 */
	private void copyFile(File srcFile, String srcFolderName, String destFolderName) throws IOException {
		if (srcFile == null || !srcFile.exists())
			return;

		if (srcFile.isDirectory()) {
			File subFiles[] = srcFile.listFiles();
			for (File subFile : subFiles)
				copyFile(subFile, srcFolderName, destFolderName);
		} else {
			String srcFileName = formatPathWithNoTrailing(srcFile.getAbsolutePath());
			int folderIndex = srcFileName.indexOf(srcFolderName);
			if (folderIndex != -1) {
				String destFileName = new StringBuilder(destFolderName).append(
						srcFileName.substring(folderIndex + srcFolderName.length())).toString();
				File destFile = new File(destFileName);
				copyFile(srcFile, destFile);
			}
		}
	}

	private List<String> getZipContentsList(String zipFile) throws IOException {
		// Streams the gzipped tar only for the names of non-directory entries, in archive order;
		// symbolic link entries are not directories, so they are listed as well.
		List<String> fileList = new ArrayList<String>();

		TarInputStream tin = new TarInputStream(new GZIPInputStream(new FileInputStream(new File(zipFile))));
		TarEntry tarEntry = tin.getNextEntry();
		while (tarEntry != null) {
			if (!tarEntry.isDirectory()) {
				String name = tarEntry.getName();
				fileList.add(name);
			}
			tarEntry = tin.getNextEntry();
		}
		tin.close();

		return fileList;
	}

	/**
	 * copy new Apache files to customer's Apache
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, List> unzipApacheTar() throws Exception {
		// Returns a map from each folder (relative, "" for the top level) to the {link target,
		// link name} pairs for the symlinks found under it.
		showProgress("Begin to copy patch files...");
		File dest = new File(apacheHome);
		if (!dest.exists())
			dest.mkdirs();

		TarInputStream tin = new TarInputStream(new GZIPInputStream(new FileInputStream(new File(APACHE2_2_22_TAR_GZ))));
		TarEntry tarEntry = tin.getNextEntry();
		File destFile = null;
		HashMap<String, List> linkFileList = new HashMap<String, List>(10); // parameters:folderName ->
												// link1_source_file,
												// link1_lnk_file ... ...
		while (tarEntry != null) {
			// Each entry name is appended to apacheHome as is to form its target path.
			destFile = new File(apacheHome + tarEntry.getName());
			if (tarEntry.isDirectory()) {
				if (!destFile.exists())
					destFile.mkdirs();
			} else {
				TarHeader tarHeader = tarEntry.getHeader();
				// LF_SYMLINK is the tar type flag for a symbolic link. Such
				// entries are not written to disk; each is recorded under its folder as {link
				// target, link name} and recreated later by setExecuteAndSoftLink. On Windows the
				// returned map is ignored, so links in the archive are never created there.
				if (TarHeader.LF_SYMLINK == tarHeader.linkFlag) {
					// is linked file
					String lnFileName = formatPathWithNoTrailing(tarEntry.getName());
					String linkSourceName = tarHeader.linkName.toString();
					// With no '/' the index is -1, so folderName stays "" and linkName is the
					// whole entry name.
					int pathSeparator = lnFileName.lastIndexOf('/');
					String folderName = "";
					if (pathSeparator > -1)
						folderName = lnFileName.substring(0, pathSeparator);
					String linkName = lnFileName.substring(pathSeparator + 1);
					List linkFiles = linkFileList.get(folderName);
					if (linkFiles == null) {
						linkFiles = new ArrayList();
					}
					linkFiles.add(new String[] { linkSourceName, linkName });
					// Needed only when the list was just created, but harmless otherwise since it
					// stores the same list again.
					linkFileList.put(folderName, linkFiles);
				} else {
					showProgress(new StringBuilder("Copying file ").append(tarEntry.getName()).toString());
					// Parent folders are created here because a file entry may come before, or
					// without, its folder entry.
					File fdirectory = new File(destFile.getParent());
					if (!fdirectory.exists()) {
						fdirectory.mkdirs();
					}
					FileOutputStream fout = new FileOutputStream(destFile);
					try {
						// Copies only the current entry's bytes, leaving the stream positioned for
						// getNextEntry.
						tin.copyEntryContents(fout);
					} finally {
						fout.close();
					}
					// Keeps the archive's modification time instead of the extraction time.
					destFile.setLastModified(tarEntry.getModTime().getTime());
				}
			}
			tarEntry = tin.getNextEntry();
		}
		tin.close();
		showProgress("End of copying patch files." + "\n");

		return linkFileList;
	}

	/**
	 * Reports to console and log, then ends with status 1; it never returns, so code after a call
	 * to it never runs.
	 */
	private void exitOnError(Throwable t) {
		t.printStackTrace();
		log(t);
		showProgress("Fatal error occured, install process failed!");
		System.exit(1);
	}

	private void rollbackOnError(Throwable t) {
		t.printStackTrace();
		showProgress("Fatal error occured, install process failed!");
		showProgress("Doing rollback!");
		// rollback(true) reuses the existing log path in append mode, so the rollback messages
		// follow the failure in one file.
		rollback(true);
		System.exit(1);
	}

	private void collectInfomation() {
		InetAddress addr = null;
		String tmpAnswer = null;
		File inputPath = null;
		boolean inputValid = false;
		String prompt = "";

		// Order matters: the Apache home is needed for the already-patched check, and the document
		// root must be known before Universal.conf can be read for the server name and port
		// defaults.
		collectApacheHome();

		verifyPatchStatus();

		try {
			while (!inputValid) {
				tomcatHome = readInput(null, prompt + "Please input Tomcat home path:");
				inputPath = new File(tomcatHome.trim());
				if (!inputPath.exists()) {
					prompt = "The path does not exist!\n";
					continue;
				}

				if (inputPath.isDirectory()) {
					// A Tomcat home counts as valid only when it is a directory containing
					// conf/server.xml.
					File confFile = new File(inputPath.getAbsolutePath().concat("/conf/server.xml"));
					if (confFile.exists())
						inputValid = true;
				}

				if (!inputValid)
					prompt = "The path is not a valid Tomcat home path!\n";
			}

			tomcatHome = formatPath(tomcatHome);

		} catch (Throwable e1) {
			exitOnError(e1);
		}

		collectInfoHome();

		try {
			parseUniversal();
		} catch (Throwable e1) {
			exitOnError(e1);
		}
		// If Universal.conf gave no infosrv value, the local host name becomes the default, or ""
		// if it cannot be resolved.
		if (serverName == null || (serverName.trim()).length() == 0) {
			try {
				addr = InetAddress.getLocalHost();
				serverName = addr.getHostName();
			} catch (UnknownHostException e) {
				serverName = "";
				e.printStackTrace();
			}
		}

		String hostName = null;
		try {
			hostName = readInput(null, "Please input server name(default value is ".concat(serverName).concat("):"));
			// A blank answer keeps the default server name.
			if (hostName != null && hostName.trim().length() > 0)
				serverName = hostName;
		} catch (Throwable e1) {
			exitOnError(e1);
		}

		// input port number
		prompt = "";
		inputValid = false;
		String portPrompt = (isHttps) ? "https" : "http";
		try {
			while (!inputValid) {
				tmpAnswer = readInput(null, prompt + "Please input " + portPrompt + " port number(default value is "
						+ webPort + "):");
				// A blank answer keeps the default port; any other value is kept once
				// Integer.parseInt accepts it, so "8080" passes while "80a" prompts again.
				if (tmpAnswer.trim().length() == 0)
					tmpAnswer = webPort;
				try {
					Integer.parseInt(tmpAnswer);
					inputValid = true;
					webPort = tmpAnswer;
				} catch (Exception numberE) {
					prompt = "The port number is invalid!\n";
				}
			}
		} catch (Exception e1) {
			// Errors here are only printed, leaving webPort at its previous value.
			e1.printStackTrace();
		}

	}

	private void collectInfoHome() {
		String tmpDocRoot = null;
		File inputPath = null;
		boolean inputValid = false;
		String prompt = "";

		try {
			// The default offered is the normalised INFOHOME cut before "/infospc"; a blank answer
			// accepts it.
			this.reporter22root = getDocPath();
			while (!inputValid) {
				if (this.reporter22root != null) {
					tmpDocRoot = readInput(null, prompt
							+ "Please input Reporter2.2 document root path(default value is " + this.reporter22root
							+ "):");
					if (tmpDocRoot.trim().length() == 0)
						tmpDocRoot = this.reporter22root;
				} else {
					tmpDocRoot = readInput(null, prompt + "Please input Reporter2.2 document root path:");
				}

				inputPath = new File(tmpDocRoot.trim());
				if (!inputPath.exists()) {
					prompt = "The path does not exist!\n";
					continue;
				}

				if (inputPath.isDirectory()) {
					// The directory is valid only if it contains an infospc entry; this local
					// variable shadows the static infoHome.
					File infoHome = new File(inputPath.getAbsolutePath().concat("/infospc"));
					if (infoHome.exists())
						inputValid = true;
				}

				if (!inputValid)
					prompt = "The path is not a valid Reporter2.2 document root path!\n";
			}

			this.reporter22root = formatPath(tmpDocRoot);
			// backupPath can only be built once the document root is known, so log and backup
			// creation depend on this method having run.
			backupPath = reporter22root.concat(BACKUP_FOLDER);

		} catch (Throwable e1) {
			exitOnError(e1);
		}

	}

	private void collectApacheHome() {
		File inputPath = null;
		boolean inputValid = false;
		String prompt = "";
		String apachePrompt = "";
		if (isWin)
			apachePrompt = "Please input Apache2.2.22 home path:";
		else
			apachePrompt = "Please input Apache home path:";
		try {
			while (!inputValid) {
				apacheHome = readInput(null, prompt + apachePrompt);
				inputPath = new File(apacheHome.trim());
				if (!inputPath.exists()) {
					prompt = "The path does not exist!\n";
					continue;
				}

				if (inputPath.isDirectory()) {
					// Any existing directory is accepted; its content is not checked.
					inputValid = true;
				} else {
					prompt = "The path is not a valid Apache2.2.22 home path!\n";
					continue;
				}
			}
			apacheHome = formatPath(apacheHome);
		} catch (Throwable e1) {
			exitOnError(e1);
		}
	}

	/**
	 * 1. delete the patch files from the Apache folder 2. copy the backuped
	 * Apache files back
	 */
	private void rollback(boolean withinApplying) {

		// Run on its own, only the Apache home and document root are collected, since rollback
		// needs just those two paths and backupPath.
		if (apacheHome == null) {
			collectApacheHome();
			collectInfoHome();
		}

		// From a failed apply the log path is reused and appended to; run on its own, a new
		// rollback_ log is created.
		createLogFile(withinApplying, withinApplying);

		log("Starting rollback the patch.");

		rollbackApacheFiles();

		showProgress("Patch rollback is completed.");
		closeIOResource(logger);
	}

	/**
	 * Deletes every archive file first so files added by the patch go away, then copies the backup
	 * back, then removes folders left empty. Pruning walks upward from each touched folder and
	 * stops at the first non-empty one; since the copy-back runs before it, restored folders are
	 * not empty and stay. Delete results are not checked.
	 */
	private void rollbackApacheFiles() {
		try {
			HashSet<String> patchFolders = new HashSet<String>();
			List<String> newApacheFiles = getZipContentsList(APACHE2_2_22_TAR_GZ);
			for (String newApacheFileName : newApacheFiles) {
				File newFile = new File(apacheHome.concat(newApacheFileName));
				newFile.delete();
				String fileFolder = newFile.getParent();
				// Collected in a set so each folder is pruned only once even when many files share
				// it.
				if (fileFolder != null)
					patchFolders.add(fileFolder);
			}

			// copy back old files
			copybackOldApache();

			// delete empty folders
			for (String folderName : patchFolders) {
				File patchFolder = new File(folderName);
				while (patchFolder != null) {
					// A folder that no longer exists lists as null and is treated as empty, so the
					// walk goes on to its parent.
					String folderFiles[] = patchFolder.list();
					if (folderFiles != null && folderFiles.length > 0)
						break;
					// delete the empty folder
					showProgress("Deleting empty folder:".concat(patchFolder.getAbsolutePath()));
					patchFolder.delete();

					patchFolder = patchFolder.getParentFile();
				}
			}

		} catch (IOException e) {
			exitOnError(e);
		}
	}

	/**
	 * Only direct files of each listed folder are rewritten: .conf files get the full placeholder
	 * and SSL treatment, other files only the server name and install path tokens.
	 */
	private void updateUnixApacheFiles() throws IOException {
		// update the files in the patched folders
		for (String updateFolderName : apacheUpdateFolders) {
			File updateFolder = new File(apacheHome.concat(updateFolderName));
			if (!updateFolder.exists())
				continue;

			File[] updateFiles = updateFolder.listFiles();
			for (File updateFile : updateFiles) {
				if (updateFile.isDirectory())
					continue;

				if (updateFile.getName().endsWith(".conf")) {
					updateApacheConfFile(updateFile);
				} else {
					configUnixApacheFile(updateFile);
				}
			}
		}

	}

	/**
	 * Rewrites the file only if a token was found, so untouched files keep their content and
	 * timestamp. Lines are rejoined with '\n', so a rewritten file gains '\n' line endings and a
	 * final newline.
	 */
	private void configUnixApacheFile(File updateFile) throws IOException {
		boolean need = false;
		String apacheRoot = formatPathWithNoTrailing(apacheHome);
		BufferedReader filebr = new BufferedReader(new FileReader(updateFile));
		String line = null;
		StringBuffer content = new StringBuffer();

		while ((line = filebr.readLine()) != null) {
			if (line.indexOf("__SERVER_NAME__") != -1) {
				need = true;
				line = line.replaceAll("__SERVER_NAME__", serverName);
			}
			if (line.indexOf("__INSTALL_PATH__") != -1) {
				need = true;
				line = line.replaceAll("__INSTALL_PATH__", apacheRoot);
			}
			content.append(line).append("\n");
		}

		filebr.close();

		if (need) {
			showProgress("Updating Apache file:".concat(updateFile.getAbsolutePath()));
			writeToFile(updateFile, content.toString());
		}

		content = null;
	}

	/**
	 * On Windows only .conf members of the archive are rewritten; other extracted files keep their
	 * placeholders.
	 */
	private void updateWinApacheConfFile(List<String> winPatchFileList) throws IOException {
		for (String confFileName : winPatchFileList) {
			if (confFileName.endsWith(".conf")) {
				File confFile = new File(apacheHome.concat(confFileName));
				updateApacheConfFile(confFile);
			}
		}
	}

	/**
	 * Each line is trimmed and the placeholders replaced, __TOMCAT_HOME__ only on Windows. SSL
	 * directives are then switched by cutting anything before them, which removes a leading '#',
	 * or by prefixing '#'. With HTTPS, "#Include conf/extra/httpd-ssl.conf" becomes "Include
	 * conf/extra/httpd-ssl.conf"; without it, it becomes "# Include conf/extra/httpd-ssl.conf".
	 * "Listen __WEB_PORT__" is enabled only in an SSL-named file for HTTPS and only in other files
	 * for HTTP. Matching it works because __WEB_PORT__ is replaced last.
	 */
	private void updateApacheConfFile(File confFile) throws IOException {
		if (!confFile.exists())
			return;
		showProgress("Updating Apache file:".concat(confFile.getAbsolutePath()));
		BufferedReader fileReader = null;
		// modify each line of it
		boolean isSSLConfFile = confFile.getName().toLowerCase().indexOf("ssl") > -1;
		String apacheRoot = formatPathWithNoTrailing(apacheHome);
		String infoRoot = formatPathWithNoTrailing(reporter22root);
		String tomcatRoot = formatPathWithNoTrailing(tomcatHome);
		try {
			fileReader = new BufferedReader(new FileReader(confFile));
			String line = null;
			StringBuilder fileContents = new StringBuilder(200);
			int index = -1;
			while ((line = fileReader.readLine()) != null) {
				line = line.trim();
				line = line.replaceAll("__INSTALL_PATH__", apacheRoot);
				line = line.replaceAll("__SERVER_NAME__", serverName);
				line = line.replaceAll("__REPORTER_INFOROOT__", infoRoot);
				line = line.replaceAll("__EMAIL_ADDR__", strServerAdmin);
				line = line.replaceAll("__SERVER_GROUP__", strGroup);
				line = line.replaceAll("__SERVER_USER__", strUser);

				if (isWin)
					line = line.replaceAll("__TOMCAT_HOME__", tomcatRoot);

				if (isHttps) {
					// turn on SSL
					index = line.indexOf("Include conf/extra/httpd-ssl.conf");
					if (index > -1)
						line = line.substring(index);

					index = line.indexOf(" modules/mod_ssl.so");
					if (index > -1) {
						index = line.indexOf("LoadModule");
						if (index > -1)
							line = line.substring(index);
					}

					// enable the Listen line only in the SSL conf file
					index = line.indexOf("Listen __WEB_PORT__");
					if (isSSLConfFile && index > -1)
						line = line.substring(index);

					line = line.replaceAll("__WEB_PORT__", this.webPort);
				} else {
					// turn off SSL
					index = line.indexOf("Include conf/extra/httpd-ssl.conf");
					if (index > -1)
						line = new StringBuilder("# ").append(line.substring(index)).toString();

					index = line.indexOf(" modules/mod_ssl.so");
					if (index > -1) {
						index = line.indexOf("LoadModule");
						if (index > -1)
							line = new StringBuilder("#").append(line.substring(index)).toString();
					}

					// enable the Listen line only outside the SSL conf file
					index = line.indexOf("Listen __WEB_PORT__");
					if (!isSSLConfFile && index > -1)
						line = line.substring(index);

					line = line.replaceAll("__WEB_PORT__", this.webPort);
				}
				fileContents.append(line).append("\n");
			}
			// The reader is closed before the same file is written back; the second close in
			// finally has no further effect.
			closeIOResource(fileReader);
			writeToFile(confFile, fileContents.toString());
		} catch (IOException e) {
			throw e;
		} finally {
			closeIOResource(fileReader);
		}
	}

	private void writeToFile(File file, String content, boolean append) throws IOException {
		// FileWriter uses the platform default encoding; append false replaces the whole file.
		FileWriter fw = new FileWriter(file, append);
		PrintWriter pw = new PrintWriter(fw);
		pw.print(content);

		fw.close();
		pw.close();
	}

	private void writeToFile(File file, String content) throws IOException {
		writeToFile(file, content, false);
	}

	private String getDocPath() throws IOException {
		// Cuts the normalised INFOHOME just after the '/' before "infospc": "C:\x\infospc" becomes
		// "C:/x/infospc/", giving "C:/x/". Without "/infospc" the index is -1 and the result is
		// "". The static infoHome keeps the normalised form.
		int index = -1;
		infoHome = formatPath(infoHome);
		index = infoHome.indexOf("/infospc");
		return infoHome.substring(0, index + 1);
	}

	private void parseUniversal() throws IOException {
		File file = new File(reporter22root + "infospc/Universal.conf");
		String line = null;
		String ret = "";
		BufferedReader filebr = new BufferedReader(new FileReader(file));
		try {
			while ((line = filebr.readLine()) != null) {
				line = line.trim();
				if (line.indexOf("infosrv=") == 0)
					serverName = line.substring(line.indexOf("=") + 1).trim();
				if (line.indexOf("webURL=") == 0) {
					ret = line.substring(line.indexOf("=") + 1).trim();
					isHttps = false;
					if (ret.indexOf("https") == 0)
						isHttps = true;

					ret = ret.substring(ret.indexOf("/") + 1);
					if (ret.indexOf(":") > 0) {
						ret = ret.substring(ret.indexOf(":") + 1);
						String port = "";
						for (int i = 0; i < ret.length(); i++) {
							if (ret.charAt(i) <= '9' && ret.charAt(i) >= '0') {
								port += ret.charAt(i);
							} else {
								break;
							}
						}
						if (port.length() > 0)
							webPort = port;
					}
				}
			}
			if (webPort == null) {
				if (isHttps) {
					webPort = "443";
				} else {
					webPort = "80";
				}
			}
		} catch (IOException e) {
			throw e;
		} finally {
			closeIOResource(filebr);
		}
	}

	private void copyFile(File sourceFile, File destFile) throws IOException {
		// A missing source is skipped silently; a missing destination folder is created.
		if (!sourceFile.exists())
			return;

		if (!destFile.getParentFile().exists())
			destFile.getParentFile().mkdirs();

		showProgress("Copying file to:".concat(destFile.getAbsolutePath()));
		FileInputStream input = null;
		FileOutputStream output = null;
		try {
			input = new FileInputStream(sourceFile);
			output = new FileOutputStream(destFile);
			byte[] buffer = new byte[1024 * 5];
			int len;
			while ((len = input.read(buffer)) != -1)
				output.write(buffer, 0, len);

			output.flush();
			// Closed before the timestamp is set so no later write changes it; the executable flag
			// follows the source.
			output.close();

			destFile.setLastModified(sourceFile.lastModified());
			destFile.setExecutable(sourceFile.canExecute());
		} catch (IOException e) {
			throw e;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private void showConfirm(String str_prompt) throws IOException {
		System.out.print(str_prompt);
		BufferedReader stdin = new BufferedReader(new InputStreamReader(
				System.in));
		stdin.readLine();
	}

	/**
	 * Each call wraps System.in in a new reader. Typing "exit" in any case ends the process with
	 * status 0. At end of input readLine gives null and trim throws, which the callers' catch
	 * blocks handle.
	 */
	private String readInput(String strInputAgain, String str_prompt)
			throws Exception {
		String strTempInput = null;
		BufferedReader stdin = new BufferedReader(new InputStreamReader(
				System.in));

		if (strInputAgain != null)
			showProgress(strInputAgain);
		showProgress(str_prompt);
		strTempInput = stdin.readLine();
		strTempInput = strTempInput.trim();

		if (STR_EXIT.equalsIgnoreCase(strTempInput))
			exitSys();

		return strTempInput;
	}

	private void showProgress(String strMessage) {
		System.out.println(strMessage);
		log(strMessage);
	}

	/**
	 * Logging errors are swallowed so a broken log never stops the patch.
	 */
	private void log(String message) {
		if (bWLog) {
			try {
				logger.println(LOG_DATE_FORMAT.format(new Date()) + message);
			} catch (Throwable t) {
			}
		}
	}

	private void log(Throwable t) {
		if (bWLog) {
			try {
				t.printStackTrace(logger);
			} catch (Throwable t1) {
			}
		}
	}

	/**
	 * The path is backupPath plus a backup_ or rollback_ prefix and a minute-resolution timestamp;
	 * missing folders are created. Failing to open the file ends the process.
	 */
	private void createLogFile(boolean isApply, boolean isAppend) {
		if (log_file_path == null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
			log_file_path = backupPath;
			if (isApply)
				log_file_path += "backup_" + sdf.format(new Date()) + ".log";
			else
				log_file_path += "rollback_" + sdf.format(new Date()) + ".log";
		}

		File file = new File(log_file_path);
		File fDir = file.getParentFile();
		if (!fDir.exists())
			fDir.mkdirs();

		try {
			logger = new PrintStream(new FileOutputStream(file, isAppend));
			bWLog = true;
		} catch (Exception e) {
			exitOnError(e);
		}
	}

	private void logInfomation() {
		log("");
		log("Collected Reporter22 environments:");
		log("Apache home:".concat(apacheHome));
		log("Tomcat path:".concat(tomcatHome));
		log("Server name:".concat(serverName));
		log("Web access port number:".concat(webPort));
		log(new StringBuilder("Using HTTPS? ").append((isHttps) ? "YES" : "NO").toString());
		log("Reporter22 Document root:".concat(reporter22root));
		log("");
	}

	private void exitSys() {
		showProgress("Exit patch processing!");
		System.exit(0);
	}

	private void closeIOResource(Object resource) {
		if (resource != null) {
			try {
				// Only PrintWriter, BufferedReader and PrintStream are closed; any other object is
				// ignored, and close errors are swallowed.
				if (PrintWriter.class.isInstance(resource))
					((PrintWriter) resource).close();
				else if (BufferedReader.class.isInstance(resource))
					((BufferedReader) resource).close();
				else if (PrintStream.class.isInstance(resource))
					((PrintStream) resource).close();
			} catch (Throwable t) {
				// do nothing
			}
		}
	}

	/**
	 * Builds a shell script that makes every file in bin mode 755, then for each folder changes
	 * into its absolute path and, per pair, removes an existing readable file with the link name
	 * before running "ln -s target name". Absolute cd paths make the map's iteration order
	 * irrelevant. The script is written under backupPath, made executable, run, and removed when
	 * the JVM exits. Any failure rolls the patch back.
	 */
	private void setExecuteAndSoftLink(HashMap<String, List> linkFileList) {
		StringBuilder shellScriptContent = new StringBuilder(300);
		shellScriptContent.append("#!/bin/sh").append("\n\n");
		// change execute property of all binaries
		shellScriptContent.append("cd ").append(apacheHome).append("bin/").append("\n");
		shellScriptContent.append("chmod 755 *").append("\n");
		if (linkFileList != null && linkFileList.size() > 0) {
			String folderNames[] = new String[linkFileList.size()];
			folderNames = linkFileList.keySet().toArray(folderNames);

			for (String folderName : folderNames) {
				List linkFiles = linkFileList.get(folderName);
				if (linkFiles == null || linkFiles.size() == 0)
					continue;

				shellScriptContent.append("cd ");	
				shellScriptContent.append(apacheHome).append(folderName);
				shellScriptContent.append("\n");
				
				for (int i = 0; i < linkFiles.size(); i++) {
					String linkPair[] = (String[]) linkFiles.get(i);
					String linkSource = linkPair[0];
					String linkFile = linkPair[1];
					shellScriptContent.append("if [ -r ").append(linkFile).append(" ]").append("\n");
					shellScriptContent.append("then rm ").append(linkFile).append(" ").append("\n");
					shellScriptContent.append("fi").append("\n");
					shellScriptContent.append("ln -s ").append(linkSource).append(" ").append(linkFile)
							.append("\n\n");
				}
			}
		}

		String linkCreateShell = backupPath.concat("createLink.sh");
		File shellFile = new File(linkCreateShell);
		showProgress("Creating lib file softlinks...");
		try {
			writeToFile(shellFile, shellScriptContent.toString());
			executeUnixScript(new StringBuilder("chmod 755 ").append(linkCreateShell).toString());
			executeUnixScript(linkCreateShell);
		} catch (Exception e) {
			rollbackOnError(e);
		}
		// Deleted only at JVM exit, so the script remains in place while the process runs.
		shellFile.deleteOnExit();
	}

	private void executeUnixScript(String command) throws Exception {
		showProgress("Runnig command:".concat(command));
		// Runtime.exec with one string splits the command on whitespace and runs it without a
		// shell, so the script itself must be executable.
		Process process = Runtime.getRuntime().exec(command);
		BufferedReader output = null;
		String line = null;

		// Standard output is read to its end before standard error; both are echoed only to the
		// console, not to the log.
		output = new BufferedReader(new InputStreamReader(process.getInputStream()));
		while ((line = output.readLine()) != null)
			System.out.println(line);
		output.close();

		output = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		while ((line = output.readLine()) != null)
			System.out.println(line);
		output.close();
		process.waitFor();
		// Waits five more seconds after the process ends before returning.
		Thread.sleep(5 * 1000);
	}

	/**
	 * Turns backslashes into '/' and adds a trailing '/', so "C:\a\b" becomes "C:/a/b/".
	 */
	private String formatPath(String path) {
		path = path.replaceAll("\\\\", PATH_SEPARATOR);
		if (!path.endsWith(PATH_SEPARATOR))
			path += PATH_SEPARATOR;
		return path;
	}

	/**
	 * The opposite form, "/opt/apache/" becomes "/opt/apache", used for placeholder values and
	 * prefix matching.
	 */
	private String formatPathWithNoTrailing(String path) {
		path = path.replaceAll("\\\\", PATH_SEPARATOR);
		if (path.endsWith(PATH_SEPARATOR))
			path = path.substring(0, path.length() - 1);
		return path;
	}

	/**
	 * Only directives starting in the first column count, so indented or commented lines are
	 * ignored, and the last match wins. A missing httpd.conf throws before the backup, so
	 * applyPatch exits without a rollback.
	 */
	private void getCustomizedValueFromExistedHttpd() throws IOException {
		BufferedReader rdr = null;
		rdr = new BufferedReader(new FileReader(
				new StringBuilder(apacheHome).append("conf/httpd.conf").toString()));
		String currentLine = null;
		while ((currentLine = rdr.readLine()) != null) {
			if (currentLine.startsWith("ServerAdmin")) {
				strServerAdmin = currentLine.substring("ServerAdmin".length()).trim();
			} else if (currentLine.startsWith("User ")) {
				strUser = currentLine.substring("User ".length()).trim();
			}
			if (currentLine.startsWith("Group ")) {
				strGroup = currentLine.substring("Group ".length()).trim();
			}
		}
		rdr.close();
	}
}
