/*
 * Wraps a file for line-by-line reading and for whole-file views as a stream, a length, MD5 and
 * Base64. readLine lazily opens a FileReader and a BufferedReader kept in fields, and that pair is
 * the shared state that close, reset and isOpen inspect. readContents and toString close any open
 * reader first, read from the top, then close again, so a caller part-way through readLine loses
 * its position. md5, base64 and getInputStream open their own streams and leave the shared reader
 * alone.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.core.md5.MD5;
import biz.teldeno.webmetrics.core.util.Base64;
import biz.teldeno.webmetrics.core.util.IOUtils;
import biz.teldeno.wpm.api.DataFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DataFileImpl implements DataFile, StreamableContent {
	private File file;
	private FileReader fr;
	private BufferedReader reader;
	
	public DataFileImpl(final String fileName) throws FileNotFoundException {
		this(new File(fileName));
	}
	
	public DataFileImpl(final File file) {
		this.file = file;
	}	
	
	@Override
	public String readLine() throws IOException {
		try {
			// The reader is created on first use and then reused, so successive calls walk forward
			// through the file until null marks the end.
			if (reader == null) {
				assert file != null;
				fr = new FileReader(file);
				reader = new BufferedReader(fr);
			}
			return reader.readLine();
		} catch (IOException e) {
			// The rethrown exception carries only the file name in its message.
			throw new IOException("Could not read from " + file.getName());
		}
	}
	
	
	@Override
	public String readContents() throws IOException  {
    StringBuilder sb = new StringBuilder();
    // Closing first makes the read start at line one, whatever readLine calls came before.
    close();
    List<String> slist = readAllLines();
    int lsize = slist.size();
    for (int i = 0; i < lsize; i++) {
      String s = slist.get(i);
      // Lines are joined with a newline but none follows the last one, so a file with lines a and
      // b gives a, newline, b, and an empty file gives an empty string.
      if (i != lsize - 1) {
        sb.append(s + "\n");
      } else {
        sb.append(s);
      }
    }
    close();
    return sb.toString();
  }
	
	private List<String> readAllLines() throws IOException {
	    List<String> result = new ArrayList<String>();
	    for (; ; ) {
	      String s = readLine();
	      if (s == null) {
	        break;
	      }
	      result.add(s);
	    }
	    return result;
	  }

	public void reset() throws IOException {
		if (reader != null) {
			// Closing drops the open reader, so the next readLine starts again at the top.
			close();
		}
	}
	
	protected File getFile() {
		return file;
	}

	@Override
	public boolean isOpen() {
    return reader != null;
			
	}

	@Override
	public void close() throws IOException {
		try {
			if (reader != null) {
	        reader.close();
			}
	    } finally {
	      reader = null;
	      if (fr != null) {
	        try {
	          fr.close();
	        }
	        finally {
	          fr = null;
	        }
	      }
	    }
	}

	@Override
	protected void finalize() throws Throwable {
		try {
	      close();
	    }
	    catch (Throwable t) {
	      try {
	        super.finalize();
	      }
	      catch (Throwable t2) {
	      }
	      return;
	    }
	    try {
	      super.finalize();
	    }
	    catch (Throwable t2) {
	    }
	}

	@Override
	public InputStream getInputStream() throws FileNotFoundException {
		return new FileInputStream(file);
	}

	@Override
	public long length() {
		return file.length();
	}

	@Override
	public String md5() {
		return (String) md5(false);
	}

	@Override
	public Object md5(boolean binary) {
		MD5 md5 = new MD5();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// Reads in 4096-byte chunks so a large file is hashed without loading it whole.
			byte buffer[] = new byte[4096];
			int len;
			while((len = fis.read(buffer)) != -1) {
				md5.Update(buffer, 0, len);
			}
		} catch (IOException e) {
			throw new RuntimeException("Could not generate MD5", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		if (binary) {
			try {
				return new BytesImpl(md5.Final());
			} catch (IOException e) {
				throw new RuntimeException("Unable to write byte array in to Bytes object", e);
			}
		} else {
			return md5.asHex();
		}
	}

	@Override
	public String base64() {
		try {
			// Encodes the raw bytes of the file on disk, as md5 does; copy closes the file.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			IOUtils.copy(new FileInputStream(file), bos);
			return Base64.byteArrayToBase64(bos.toByteArray());
		} catch (IOException e) {
			throw new RuntimeException("Could not read contents required to generate base64", e);
		}
	}
	
	@Override
	public String toString() {
		try {
			return readContents();
		} catch (IOException e) {
			throw new RuntimeException("Could not read contents to string", e);
		}
	}
}
