/*
 * Keeps a local copy of a remote application up to date from an XML descriptor fetched from the
 * codebase. The downloaded descriptor is compared with the copy kept in the user profile, and each
 * changed or missing resource is downloaded and checked against its MD5 hash. A `complete` marker
 * is written only when every download succeeds. The downloads are then copied or unpacked into the
 * lib folder. Libraries that are no longer listed are deleted, and jars marked for extraction
 * replace the widget folder. All of this state is shared through the static fields and files
 * below. deleteUnwantedLibs must run before updateLocalDescriptor, because once the descriptor is
 * replaced the old and new lists are the same.
 */
package com.fenmetor.dnlp;

import com.fenmetor.shared.SharedMethods;
import com.fenmetor.shared.XMLElement;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;

import org.apache.commons.compress.java.util.jar.Pack200;

public class Downloader {

	/**
	 * Descriptor fetched from the server, kept in the download folder until deleteDownloadedFiles
	 * removes it; when it already exists, downloadFiles reuses it instead of fetching again.
	 */
	private static File downloadLocalDescriptor = new File(SharedMethods.getDownloadPath()+SharedMethods.DESCRIPTOR);
	/**
	 * Marker file whose exact content must equal COMPLETE for isDownloadCompleted to return true.
	 */
	private static File completeTxt = new File(SharedMethods.getDownloadPath()+SharedMethods.COMPLETE_TXT);
	/**
	 * Descriptor of the installed version; it lists the "old" files that downloads are compared
	 * against.
	 */
	private static File localDescriptor = new File(SharedMethods.getUserProfilePath()+SharedMethods.DESCRIPTOR);
	private static File libPath = new File(SharedMethods.getLibPath());
	private static File tempPath = new File(SharedMethods.getTempFilePath());
	private static File downloadPath = new File(SharedMethods.getDownloadPath());
	private static String COMPLETE = "complete";
	/**
	 * Descriptor hrefs marked with an extract attribute that are being downloaded; filled by
	 * downloadFiles and read by checkForExtractJarFolder, so that call order matters.
	 */
	private static ArrayList<String> extractFilesList = new ArrayList<>();
	private static String extractStatusFile = SharedMethods.getTempExtractJarPath()+File.separator+SharedMethods.EXTRACT_FILE_STATUS;	

	public static void main(String[] args) throws Exception{

		System.exit(0);

	}

	/**
	 * check availability of all files specified in the local descriptor
	 */
	public static boolean isAllLocalResourceAvailable(){

		System.out.println("Searching resource availability");

		Hashtable<String, String> jars = checkForLocalDescriptor();

		if (!jars.isEmpty()) {
			Enumeration<String> enumeration = jars.keys();

			while (enumeration.hasMoreElements()) {

				String jarFile = enumeration.nextElement();
				System.out.println("Checking availability of jar file : "+SharedMethods.getLibPath() + getJarName(new File(jarFile).getName()));

				if (!new File(SharedMethods.getLibPath() + getJarName(new File(jarFile).getName())).exists()) {
					return false;
				}
			}
			System.out.println("all files are available");
			return true;
		} else {
			System.out.println("no old jars");
			return false;
		}
	}

	/**
	 * Strips the 8-character ".pack.gz" suffix, for example "core.jar.pack.gz" becomes "core.jar";
	 * other names are returned unchanged.
	 */
	private static String getJarName(String name) {
		if(name.endsWith(".pack.gz")) {
			return name.substring(0, name.length() - 8);
		}
		return name;
	}

	private static String getPackedName(String name) {
		if(name.endsWith(".pack.gz")) {
			return name;
		}
		return name+".pack.gz";
	}

	private static void unpack(File src, File dest) throws Exception{
		try {
			Pack200.Unpacker unpacker = Pack200.newUnpacker();
			JarOutputStream out = new JarOutputStream(new FileOutputStream(dest));
			// commons-compress unwraps a FilterInputStream such as GZIPInputStream and then reads
			// nothing, so the unpacker is given the unzipped bytes
			unpacker.unpack(new ByteArrayInputStream(new GZIPInputStream(new FileInputStream(src)).readAllBytes()), out);
			// Closing the JarOutputStream writes the jar's central directory; without it the
			// unpacked jar in lib would be incomplete.
			out.close();
		} catch(Exception e) {
			throw e;
		}
	}	

	/**
	 * Downloads path into the download folder and compares its MD5 with serverHash. A
	 * FileNotFoundException on a ".jar" path falls back to the ".pack.gz" variant. The result is
	 * true when serverHash is null or empty, or when it matches the final hash ignoring case;
	 * otherwise it is false, and a dialog is shown unless this is a background update.
	 */
	private static boolean download(String path, String serverHash , boolean isBackgroundUpdate) {

		String fileHash = "";

		try {
			try {

				fileHash = downloadResource(path);
				System.out.println("jar- downloaded "+ path);

			} catch (FileNotFoundException  e) {
				try {

					if(path.endsWith(".jar")) {
						fileHash = downloadResource(path+".pack.gz");
						System.out.println("pack downloaded "+ path);
					}

				} catch(Exception e1) {
					e1.printStackTrace();
				}
			}

			catch (Exception e) {
				e.printStackTrace();
			}

			int count =0;

			// retry up to three times while the hash is missing or does not match the server
			while(SharedMethods.isNullOrEmptyString(fileHash) || !serverHash.equalsIgnoreCase(fileHash)){

				try {

					fileHash = downloadResource(path);
					System.out.println("jar- downloaded "+ path);

				} catch (FileNotFoundException  e) {
					try {
						if(path.endsWith(".jar")) {
							fileHash = downloadResource(path+".pack.gz");
							System.out.println("pack downloaded "+ path);
						}
					} catch(Exception e1) {
						e1.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				count++;

				if(count >= 3){
					break;
				}
			}	

		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("........File hash.........."+fileHash+"......Server hash...................."+serverHash+"..path.."+path);

		// A non-empty hash here means the file arrived but its content differs, so the message
		// says corrupted; an empty hash means no attempt produced a file.
		if(serverHash != null && !serverHash.equalsIgnoreCase("") && !serverHash.equalsIgnoreCase(fileHash) ){

			if(!isBackgroundUpdate) {
				if(!SharedMethods.isNullOrEmptyString(fileHash)){
					JOptionPane.showMessageDialog(null,SharedMethods.getString("DOWNLOAD_FILE_CORRUPTED")+" "+new File(path).getName());
				} else {
					JOptionPane.showMessageDialog(null,SharedMethods.getString("FAILED_TO_DOWNLOAD")+" "+new File(path).getName());
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves the URL's last path segment into the download folder and returns the MD5 of what was
	 * written. A packed fallback is therefore stored as "x.jar.pack.gz", and copyFilesToLib later
	 * recognises it by that suffix.
	 */
	private static String downloadResource(String path) throws Exception{
		URL url = new URL(path);
		BufferedInputStream in;
		System.out.println("......................path........................."+path);
		System.out.println("......................url........................."+url);

		if(url.openConnection() instanceof URLConnection){

			URLConnection urlConnection = url.openConnection();
			System.out.println("......................Cache clear........................."); 
			// Caching is disabled so a changed file on the server is not served from a stale
			// cache; the connect timeout is 10 seconds and the read timeout 60 seconds.
			urlConnection.setUseCaches(false);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout (60000);
			in = new BufferedInputStream(urlConnection.getInputStream());

		} else {

			in = new BufferedInputStream(url.openStream());
		}

		File localFilePath = new File(SharedMethods.getDownloadPath()+getFileName(url.getFile()));
		FileOutputStream out = new FileOutputStream(localFilePath);
		byte [] data = new byte[100000];
		int len;
		while ((len = in.read(data)) > 0){
			out.write(data, 0, len);
		}
		out.flush();
		out.close();
		in.close();
		return SharedMethods.getFileMD5(localFilePath);
	}

	/**
	 * Stores the icon as icon.ico in the user profile folder; the icon/ folder created under the
	 * download path is not where it is written.
	 */
	private static void downloadIcon(String path){

		try {

			File iconDownloadPath = new File(SharedMethods.getDownloadPath()+"icon/");
			iconDownloadPath.mkdirs();

			URL url = new URL(path);
			BufferedInputStream in = new BufferedInputStream(url.openStream());
			File localFilePath = new File(SharedMethods.getUserProfilePath()+"icon.ico");
			FileOutputStream out = new FileOutputStream(localFilePath);
			byte [] data = new byte[100000];
			int len;
			while ((len = in.read(data)) > 0){
				out.write(data, 0, len);
				out.flush();
			}
			out.flush();
			out.close();
			in.close();
		} catch (Exception e) {
			// the icon is optional
		}
	}

	public static String getFileName(String path) {
		String [] parts = path.split("/");
		return parts[parts.length - 1];
	}

	/**
	 * Copies the whole source in one transferFrom call from position 0. Errors while closing are
	 * swallowed, including the case where opening failed and a channel is still null.
	 */
	private static void copyFileUsingChannel(File source, File destination) throws IOException {
		FileChannel sourceChannel = null;
		FileChannel destChannel = null;
		try {
			sourceChannel = new FileInputStream(source).getChannel();
			destChannel = new FileOutputStream(destination).getChannel();
			destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
		}finally{
			try{ 
				sourceChannel.close();
				destChannel.close();
			}catch (Exception e) {
			}
		}
	}

	/**
	 * A missing or blank OS attribute means the resources block applies to every host. A value
	 * other than mac, windows or linux matches no host.
	 */
	private static boolean isCorrectHostOS(String os) {
		if(os != null && !os.trim().equalsIgnoreCase("")) {
			if(os.equalsIgnoreCase("mac") && SharedMethods.isMacOSX()) {
				return true;
			} else if(os.equalsIgnoreCase("windows") && SharedMethods.isWindows()) {
				return true;
			} else if(os.equalsIgnoreCase("linux") && SharedMethods.isLinux()) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Copies the descriptor's information children into SharedMethods statics; an icon element
	 * also triggers its download from the codebase.
	 */
	private static void downloadInfoSegment(XMLElement xmlElement) throws Exception {

		ArrayList<XMLElement> elements = xmlElement.getChildren();

		for(XMLElement element: elements){

			if(element.getName().equalsIgnoreCase("vendor")){
				SharedMethods.vendor = element.getContent();					
			}

			else if(element.getName().equalsIgnoreCase("description")){
				SharedMethods.description = element.getContent();					
			}

			else if(element.getName().equalsIgnoreCase("product")){
				SharedMethods.productCode = element.getContent();					
			}
			else if(element.getName().equalsIgnoreCase("icon")){

				// The icon's file attribute is relative to the codebase, so it is appended to
				// CODEBASE_LOCATION.
				SharedMethods.iconPath = SharedMethods.CODEBASE_LOCATION+element.getAttribute("file");
				downloadIcon(SharedMethods.iconPath);

			}
			else if(element.getName().equalsIgnoreCase("shortcut")){

				if(element.getAttribute("kind").equalsIgnoreCase("desktop")){					
					SharedMethods.hasDesktopShortcut = true;
				}
				else if(element.getAttribute("kind").equalsIgnoreCase("startmenu")){					
					SharedMethods.hasMenuShortcut = true;
				}

			}
		}		 
	}

	public static void checkForLibFolder(){
		if(!libPath.exists()){
			libPath.mkdirs();
		}		
	}

	public static void checkForTempFolder(){
		if(!tempPath.exists()){
			tempPath.mkdirs();
		}		
	}

	public static void checkForDownloadFolder(){

		File downloadPath = new File(SharedMethods.getDownloadPath());

		if(!downloadPath.exists()){
			downloadPath.mkdirs();
		}
	}

	/**
	 * Maps each href to its hash for every resources block that applies to this OS in the
	 * installed descriptor. Any parse or read error is only printed, so the caller gets an empty
	 * or partial map rather than an exception.
	 */
	public static Hashtable<String, String> checkForLocalDescriptor(){

		Hashtable<String, String> oldFiles = new Hashtable<String, String>();

		try {

			File localDescriptor = new File(SharedMethods.getUserProfilePath()+SharedMethods.DESCRIPTOR);
			System.out.println("local descriptor path "+localDescriptor.getAbsolutePath());
			if(localDescriptor.exists()){

				System.out.println("local descriptor is exists");
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(localDescriptor));
				byte [] data = new byte[1000];
				StringBuilder builder = new StringBuilder();
				int len;
				while ((len = in.read(data)) > 0){
					builder.append(new String(data,0,len));
				}
				in.close();

				XMLElement xmlElement = new XMLElement();
				xmlElement.parseString(builder.toString());				
				System.out.println("local descriptor content = " +builder.toString());
				if(xmlElement.getName().equals("dnlp")){

					ArrayList<XMLElement> rootElements = xmlElement.getChildren();
					String href = null;
					for(XMLElement rootElement: rootElements){

						// The test is startsWith, so any element whose name begins with
						// "resources" is treated as a resource list.
						if(rootElement.getName().startsWith("resources")){

							String os = rootElement.getAttribute("OS");
							System.out.println("OS Type "+os);
							if(isCorrectHostOS(os)) {

								ArrayList<XMLElement> elements = rootElement.getChildren();

								for(XMLElement element: elements){

									href = element.getStringAttribute("href");
									System.out.println("old jar..."+href);		
									oldFiles.put(href, element.getStringAttribute("hash"));
								}
							}
						}
					}
				}
			}

		} catch(Exception e) {
			System.out.println("check for local descriptor"+e.getMessage());
		}
		System.out.println("old jars size "+oldFiles.size());
		return oldFiles;
	}

	/**
	 * Writes the server descriptor to the download folder. On failure nothing is written, which
	 * downloadFiles detects because the file still does not exist.
	 */
	public static void getServerDescriptor(){
		System.out.println("..........getServerDescriptor....................");
		try{

			URL url = new URL(SharedMethods.CODEBASE_LOCATION +SharedMethods.DESCRIPTOR);
			System.out.println("..........getServerDescriptor...................."+url);

			BufferedInputStream in;
			if(url.openConnection() instanceof URLConnection){
				URLConnection urlConnection = url.openConnection();
				System.out.println("......................Cache clear........................."+url); 

				urlConnection.setUseCaches(false);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout (60000);
				in = new BufferedInputStream(urlConnection.getInputStream());

			} else {
				in = new BufferedInputStream(url.openStream());
			}


			byte [] data = new byte[1000];
			StringBuilder builder = new StringBuilder();
			int len;
			while ((len = in.read(data)) > 0){
				builder.append(new String(data,0,len));
			}
			in.close();

			FileOutputStream out = new FileOutputStream(downloadLocalDescriptor);
			out.write(builder.toString().getBytes());
			out.flush();
			out.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds three href-to-hash maps: the old entries from the installed descriptor, the new
	 * entries from the downloaded one, and the entries that need downloading. It downloads the
	 * latter, stopping at the first failure. A foreground run exits the JVM with -1 when the
	 * descriptor cannot be obtained or a download fails; a background run just returns.
	 */
	public static void downloadFiles(boolean isBackgroundUpdate) {

		System.out.println("is Background updating = "+isBackgroundUpdate);

		Hashtable<String, String> oldFiles = checkForLocalDescriptor();
		Hashtable<String, String> newFiles = new Hashtable<String, String>();
		Hashtable<String, String> needDownloadJars = new Hashtable<String, String>();
		// Only fetched when absent, so a descriptor left from an interrupted run is used again,
		// keeping its list and hashes consistent with files already in the download folder.
		if(!downloadLocalDescriptor.exists()){
			System.out.println("no downloaded local descriptor");
			getServerDescriptor();
		}
		if(downloadLocalDescriptor.exists()){
			System.out.println("exists downloaded local descriptor");
			try{

				BufferedInputStream in = new BufferedInputStream(new FileInputStream(downloadLocalDescriptor));
				byte [] data = new byte[1000];
				StringBuilder builder = new StringBuilder();
				int len;
				while ((len = in.read(data)) > 0){
					builder.append(new String(data,0,len));
				}
				in.close();

				XMLElement xmlElement = new XMLElement();
				xmlElement.parseString(builder.toString());
				int total =0;
				if(xmlElement.getName().equals("dnlp")){

					ArrayList<XMLElement> rootElements = xmlElement.getChildren();
					for(XMLElement rootElement : rootElements){
						if(rootElement.getName().startsWith("resources")){

							String os = rootElement.getAttribute("OS");

							if(isCorrectHostOS(os)) {

								ArrayList<XMLElement> elements = rootElement.getChildren();
								for(XMLElement element: elements){

									String name = element.getStringAttribute("href");
									String hash = element.getStringAttribute("hash");
									String extract = element.getStringAttribute("extract");

									newFiles.put(element.getStringAttribute("href"), element.getStringAttribute("hash"));

									// download when the file is new, its hash changed or it is missing from the lib folder
									if(!oldFiles.containsKey(name)) {
										needDownloadJars.put(name, hash);
										total++;
									} else if(!oldFiles.get(name).equals(hash)) {
										needDownloadJars.put(name, hash);
										total++;
									}
									else if(!new File(SharedMethods.getLibPath() + getJarName(new File(name).getName())).exists()) {
										needDownloadJars.put(name, hash);
										total++;
									}

									// Only resources that are being downloaded are queued for
									// extraction, so an unchanged extractable jar does not replace
									// the widget folder.
									if(!SharedMethods.isNullOrEmptyString(extract) && needDownloadJars.keySet().contains(name)) {
										extractFilesList.add(name);  	
									}
								}
							}
						} else if(rootElement.getName().equals("information")) {
							downloadInfoSegment(rootElement);									
						}					
					}
				}

				if(!needDownloadJars.isEmpty()){

					// The Hashtable gives its keys in no fixed order, so the download order is not
					// the descriptor order.
					Enumeration<String> jarToDownload  = needDownloadJars.keys();
					boolean complete = true;

					DownloaderUI.getSharedInstance().setLimit(needDownloadJars.size());

					while(jarToDownload.hasMoreElements()) {

						String jarName = jarToDownload.nextElement();
						String hash = needDownloadJars.get(jarName);						
						System.out.println("############Start#################");
						System.out.println("...........jarName......................."+jarName);
						// The `&=` keeps complete false once any file fails, and the break stops
						// the remaining downloads.
						complete &= download(SharedMethods.CODEBASE_LOCATION + jarName, hash , isBackgroundUpdate);
						DownloaderUI.getSharedInstance().setStatus(SharedMethods.getString("DOWNLOADING_FILES"), 1);
						System.out.println("############End#################");
						if(!complete) {
							break;	
						}
					}	

					// When no file needs downloading this block is skipped, so no marker is
					// written and isDownloadCompleted stays false.
					if(complete) {
						FileOutputStream out = new FileOutputStream(completeTxt);
						out.write(COMPLETE.getBytes());
						out.flush();
						out.close();
					}else {
						if(!isBackgroundUpdate){
							System.out.println("Unable to install application - downloaded local descriptor exists");
							JOptionPane.showMessageDialog(null, SharedMethods.getString("UNABLE_TO_INSTALL_APPLICATION"));
							System.exit(-1);
						}
					}

				}
			} catch (Exception e) {
				System.out.println("Error in downloading"+e.getMessage());
			}	
		} else {
			if(!isBackgroundUpdate){
				System.out.println("Unable to install application - no downloaded descriptor");
				JOptionPane.showMessageDialog(null, SharedMethods.getString("UNABLE_TO_INSTALL_APPLICATION"));
				System.exit(-1);
			}
		}
	}

	/**
	 * Moves everything downloaded into lib. Files ending in .txt or .xml are skipped because they
	 * are the complete marker and the descriptor. A "pack.gz" file is unpacked to its name minus
	 * the last 8 characters; any other file is copied under the same name.
	 */
	public static void copyFilesToLib() {
		File[] downloads = new File(SharedMethods.getDownloadPath()).listFiles();

		for(File file : downloads) {
			try {
				if(file.isFile() && !file.getName().endsWith(".txt") && !file.getName().endsWith(".xml")) {

					if(file.getName().endsWith("pack.gz")){

						String fileName = file.getName();
						unpack(file, new File(SharedMethods.getLibPath()+fileName.substring(0,fileName.length()-8)));	

					} else {
						copyFileUsingChannel(file, new File(SharedMethods.getLibPath()+file.getName()));	
					}
				}	
			} catch (Exception e) {
				// stop before the local descriptor is replaced, so the next run copies again
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, SharedMethods.getString("ERROR_INSTALLING_APPLICATION")+" "+e.toString());
				System.exit(-1);
			}
		}
	}

	/**
	 * When the temp extract folder already has content, as prepared by a background run, that
	 * content is used. Otherwise the queued jars are extracted now from lib. In both cases the
	 * temp folder is deleted afterwards.
	 */
	public static void updateExtractJarFolder() {

		File[] binaryFiles = new File(SharedMethods.getTempExtractJarPath()).listFiles();
		if(binaryFiles != null && binaryFiles.length > 0){

			File f = new File(SharedMethods.getTempExtractJarPath()+File.separator+ SharedMethods.WIDGETS_PATH);
			if(f.exists() && f.isDirectory()){
				replaceExtractJarFolder(SharedMethods.getTempExtractJarPath()+File.separator+SharedMethods.WIDGETS_PATH,
						SharedMethods.getWidgetPath());	
			}
		}else{

			checkForExtractJarFolder(false);
			File f = new File(SharedMethods.getTempExtractJarPath()+File.separator+ SharedMethods.WIDGETS_PATH);
			if(f.exists() && f.isDirectory()){
				replaceExtractJarFolder(SharedMethods.getTempExtractJarPath()+File.separator+SharedMethods.WIDGETS_PATH,
						SharedMethods.getWidgetPath());	
			}
		}	

		deleteFolder(new File(SharedMethods.getTempExtractJarPath()));
	}

	public static void checkForExtractJarFolder(boolean isBackground){

		Hashtable<String,Boolean> statusJar = new Hashtable<String,Boolean>();

		// All queued jars are extracted into the same temp folder, so a later jar overwrites
		// entries at the same path from an earlier one.
		for(String jarFile : extractFilesList ){
			statusJar.put(jarFile,prepareWidgetFolder(jarFile,isBackground));
		}
		// a failed jar leaves a partial extraction, which must not replace the widget folder
		if(statusJar.containsValue(false)) {
			deleteFolder(new File(SharedMethods.getTempExtractJarPath()));
		}
	}

	/**
	 * A background update reads the jar from the download folder, because it has not yet been
	 * copied to lib; a foreground run reads it from lib.
	 */
	private static boolean prepareWidgetFolder(String jarFile, boolean isBackground){

		long t1 = System.currentTimeMillis();
		System.out.println("extract jar just started.........................");
		boolean status;
		if(isBackground){
			status = extractStandaloneJAR(SharedMethods.getDownloadPath()+getFileName(jarFile),SharedMethods.getTempExtractJarPath());
		}else{
			status = extractStandaloneJAR(SharedMethods.getLibPath()+getFileName(jarFile),SharedMethods.getTempExtractJarPath());
		}
		long t2 = System.currentTimeMillis();
		System.out.println(jarFile+" | "+"time to extract jar is "+ (t2 - t1));

		return status;
	}

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved first. The separator
	 * is appended so that "/tmp/ab" is not counted as inside "/tmp/a".
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * Writes each jar entry under destDir and returns true only if the whole jar was read without
	 * an exception. On failure it returns false and leaves whatever was already written.
	 */
	public static boolean extractStandaloneJAR(String jarFile,String destDir) {
		try {
			File destinationFile = new File(destDir);
			if (!destinationFile.exists()) { // if the destDirectory does not exists
				destinationFile.mkdir();
			}
			JarFile jar = new JarFile(jarFile);

			Enumeration<JarEntry> enumEntries = jar.entries();

			while (enumEntries.hasMoreElements()) {
				JarEntry entry = enumEntries.nextElement();
				String fileName = entry.getName();
				// The META-INF entry and signature and manifest files (.MF, .SF, .RSA) are not
				// extracted.
				if (!("META-INF".equals(fileName) || fileName.endsWith(".MF") || fileName.endsWith(".SF") || fileName.endsWith(".RSA"))) {

					File f = new File(destDir + File.separator + entry.getName());
					// Entries whose path resolves outside destDir, for example "../x", are skipped
					// rather than written.
					if (!isInsideFolder(destinationFile, f)) {
						continue;
					}
					if (entry.isDirectory()) { // if it's a directory, create it

						f.mkdir();

						continue;
					}
					InputStream is = jar.getInputStream(entry); // get the input stream
					FileOutputStream fos = new FileOutputStream(f);
					is.transferTo(fos);
					fos.close();
					is.close();
				}
			}
			jar.close();
			return true;
		} catch (Exception e) {
			System.out.println("Error extract widgets.jar File--");
			return false;
		}
	}

	/**
	 * Deletes a non-empty target, copies fromPath into toPath, then deletes fromPath. The old
	 * folder is therefore gone before the copy starts.
	 */
	public static void replaceExtractJarFolder(String fromPath,String toPath){

		File[] binaryFiles = new File(toPath).listFiles();

		if(binaryFiles != null && binaryFiles.length > 0){
			deleteFolder(new File(toPath));
		}

		copyFolder(new File(fromPath), new File(toPath));

		deleteFolder(new File(fromPath));
	}

	/**
	 * Copies recursively, creating each destination folder with a single mkdir. A failed file copy
	 * is printed and the remaining files are still copied.
	 */
	public static void copyFolder(File source, File destination) {

		if (source.isDirectory()) {

			if (!destination.exists()) {
				destination.mkdir();
			}

			String files[] = source.list();

			for (String file : files) {
				File fromFile = new File(source, file);
				File toFile = new File(destination, file);

				copyFolder(fromFile, toFile);
			}

		} else {	

			try {
				copyFileUsingChannel(source, destination);
			} catch (IOException e) {
				System.out.println("error file copy");
			}
		}
	}

	/**
	 * Deletes depth first, because a directory can only be deleted once it is empty; delete
	 * failures are ignored.
	 */
	public static void deleteFolder(File folder) {
		File[] files = folder.listFiles();
		if(files!=null) { // null when the folder is not a directory or cannot be read
			for(File f: files) {
				if(f.isDirectory()) {
					deleteFolder(f);
				} else {
					f.delete();
				}
			}
		}
		folder.delete();
	}

	/**
	 * Deletes the lib file of every href that is in the installed descriptor but not in the
	 * downloaded one; a packed href is mapped to its jar name. It must run before
	 * updateLocalDescriptor, or both lists are the same and nothing is deleted.
	 */
	public static void deleteUnwantedLibs(){

		Hashtable<String, String> oldFiles = checkForLocalDescriptor();
		Hashtable<String, String> newFiles = checkForLocalNewDescriptor();
		Enumeration<String> ofiles = oldFiles.keys();

		while (ofiles.hasMoreElements()) {
			String oldFile = ofiles.nextElement();				

			if(!newFiles.containsKey(oldFile)){					
				System.out.println("deleting " +oldFile);
				File file =new File(SharedMethods.getLibPath()+getJarName(SharedMethods.getJarFileNameFromPath(oldFile)));

				if(file.exists()){
					boolean deleted = file.delete();
					System.out.println("Unlisted File deleted "+file.getAbsolutePath()+ " "+deleted);
				}
			}				
		}		
	}

	/**
	 * The downloaded descriptor becomes the installed one, so the next run compares against it; a
	 * copy error is only printed.
	 */
	public static void updateLocalDescriptor(){
		try {
			copyFileUsingFileStreams(downloadLocalDescriptor, localDescriptor);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also removes the marker and the downloaded descriptor, so the next run fetches a fresh
	 * descriptor. A folder inside the download path is only removed if it is empty.
	 */
	public static void deleteDownloadedFiles(){

		System.out.println("deleting downloaded files");

		File [] files = new File(SharedMethods.getDownloadPath()).listFiles();

		for(File file : files){
			file.delete();
		}

		System.out.println("ok");
	}

	/**
	 * True only when the marker's whole content equals COMPLETE; a missing file or a read error
	 * gives false.
	 */
	public static boolean isDownloadCompleted(){
		try {
			if(completeTxt.exists()){
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(completeTxt));
				byte [] data = new byte[1000];
				StringBuilder builder = new StringBuilder();
				int len;
				while ((len = in.read(data)) > 0){
					builder.append(new String(data,0,len));
				}
				in.close();
				if(builder.toString().equals(COMPLETE)){
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}

		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Applies the same resources and OS filtering as checkForLocalDescriptor, but to the
	 * downloaded descriptor; errors are printed and the map built so far is returned.
	 */
	public static Hashtable<String, String> checkForLocalNewDescriptor(){

		Hashtable<String, String> newfile = new Hashtable<String, String>();

		try {

			if(downloadLocalDescriptor.exists()){

				BufferedInputStream in = new BufferedInputStream(new FileInputStream(downloadLocalDescriptor));
				byte [] data = new byte[1000];
				StringBuilder builder = new StringBuilder();

				int len;
				while ((len = in.read(data)) > 0){
					builder.append(new String(data,0,len));
				}
				in.close();
				XMLElement xmlElement = new XMLElement();
				xmlElement.parseString(builder.toString());

				if(xmlElement.getName().equals("dnlp")){
					ArrayList<XMLElement> rootElements = xmlElement.getChildren();

					for(XMLElement rootElement : rootElements){
						if(rootElement.getName().startsWith("resources")){

							String os = rootElement.getAttribute("OS");
							if(isCorrectHostOS(os)) {

								ArrayList<XMLElement> elements = rootElement.getChildren();

								for(XMLElement element: elements){

									newfile.put(element.getStringAttribute("href"), element.getStringAttribute("hash"));

								}
							}
						}	
					}
				}
			}
			return newfile;

		} catch(Exception e) {
			e.printStackTrace();
		}

		return newfile;
	}

	/**
	 * Copies with a 1 KB buffer and closes both streams even when the copy fails.
	 */
	private static void copyFileUsingFileStreams(File source, File dest)
			throws IOException {
		InputStream input = null;
		OutputStream output = null;
		try {
			input = new FileInputStream(source);
			output = new FileOutputStream(dest);
			byte[] buf = new byte[1024];
			int bytesRead;
			while ((bytesRead = input.read(buf)) > 0) {
				output.write(buf, 0, bytesRead);
			}
		} finally {
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}
		}
	}

	/**
	 * Only acts when SharedMethods holds both a class and an instance. The system property is set
	 * before the call, so it is set even if the reflective call then fails. A null parameter list
	 * makes getMethod look up the no-argument method, and any error is ignored.
	 */
	public static void notifyDownloadComplete() {
		if(SharedMethods.getCls() != null && SharedMethods.getObj() != null) {
			try {
				System.setProperty("isUpdateCompleted","true");
				Method method = SharedMethods.getCls().getMethod("notifyBackgroundUpdateCompleted", null);
				method.invoke(SharedMethods.getObj(), null);
			} catch(Exception e) {
			}
		}
	}

}
