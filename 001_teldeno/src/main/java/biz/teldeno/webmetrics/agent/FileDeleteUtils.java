package biz.teldeno.webmetrics.agent;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers that report success as a boolean; the deletion methods catch all exceptions and
 * return false instead of throwing.
 */
public class FileDeleteUtils {
	
	public static boolean FileExists(String sFileName) {
		 try{			 
			 File file = new File(sFileName);
			 return file.exists();			 
		 } catch(Exception ex) {
			return false;	
		 }
	}	
	
	public static boolean DeleteDirAndContentRecursively(String sParentDir){				 
		 //delete the directory's contents first
		 if (DeleteDirContentRecursively(sParentDir)) {
		     //now, delete it
			 File dir = new File(sParentDir);
			 // Only runs once every child was removed, since File.delete refuses a non-empty
			 // directory.
			 return dir.delete();
		 } else {
			 return false;//contents were not deleted; no need to try and delete the parent directory
		 }
	}
		
	public static boolean DeleteDirContentRecursively(String sParentDir){		 
		 try {
			 File dir = new File(sParentDir); 
			 //We will delete the dir content for each dir/file in it's content
			 File[] dirOrFile = dir.listFiles();
			 // listFiles returns null when the path is missing, unreadable or not a directory, so
			 // that counts as a failure.
			 if (dirOrFile == null) {
				 return false;
			 }
			 // A failed entry does not stop the loop; the rest are still tried and the result is
			 // false overall.
			 boolean bSuccess = true;
			 for(int i=0; i<dirOrFile.length; i++) {			    
				if (dirOrFile[i].isDirectory()) {
					//recursively delete sub-dir
					if (!DeleteDirAndContentRecursively(dirOrFile[i].getAbsolutePath())) {
						bSuccess = false;						
					}
				} else if (dirOrFile[i].isFile()){
					if (!dirOrFile[i].delete() ) {
		               	bSuccess = false;		               	
		            }
				}
			}
			return bSuccess;
		 } catch(Exception ex) {
			return false;	
		}
	}
	
	//This will delete all files&dirs from sParentDir matching sRegexMatch
	public static boolean DeleteContentMatchPattern(String sParentDir, String sRegexMatch) {		
		 try{
			 File dir = new File(sParentDir);
			 //We will delete the dir content for each dir/file in it's content			 
			 File[] arrDirContent = dir.listFiles();
			 boolean bSuccess = true;
			 for(int i=0; i<arrDirContent.length; i++) {			    
				File dirOrFile = arrDirContent[i];
				if (dirOrFile.isDirectory()) {
					if (patternMatched(dirOrFile.getName(), sRegexMatch)) {						
						if(!DeleteDirAndContentRecursively(dirOrFile.getAbsolutePath())) {
							bSuccess = false;						
						}
					}
				} else if (dirOrFile.isFile()){
					if (patternMatched(dirOrFile.getName(), sRegexMatch)) {
						if (!dirOrFile.delete()) {
			               	bSuccess = false;		               	
			            }
		            }
				}
			}
			return bSuccess;
		 } catch(Exception ex) {
			return false;	
		}
	}
	//check if the file or dir name match the regular expression - use this in order to filter 
	//which files we want to delete
	private static boolean patternMatched(String sFileOrDirTitle, String sRegexMatch){		
		// find() matches anywhere in the name, so an unanchored pattern like "log" also hits
		// "catalog.txt"; use WildcardToRegex for whole-name matching. The pattern is compiled
		// again for every entry.
		Pattern pattern = Pattern.compile(sRegexMatch, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
		Matcher matcher = pattern.matcher(sFileOrDirTitle);
		return matcher.find();
	}
	//converts a shell-style wildcard into an anchored regular expression
	public static String WildcardToRegex(String wildcard) {
	    StringBuffer s = new StringBuffer(wildcard.length());
	    s.append('^');
	    for(int i = 0, is = wildcard.length(); i < is; i++) {
	        char c = wildcard.charAt(i);
	        switch(c) {
	            case '*':
	                s.append(".*");
	                break;
	            case '?':
	                s.append(".");
	                break;
	            case '(':
	            case ')':
	            case '[':
	            case ']':
	            case '$':
	            case '^':
	            case '.':
	            case '{':
	            case '}':
	            case '|':
	            case '\\':
	                s.append("\\");
	                s.append(c);
	                break;
	            default:
	                s.append(c);
	                break;
	        }
	    }
	    s.append('$');
	    return(s.toString());
	}
}
