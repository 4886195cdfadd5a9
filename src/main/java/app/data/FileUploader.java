/*
 * Sends one local file to an HTTP endpoint as a multipart/form-data POST with two parts, JSON
 * metadata followed by the file's bytes, and returns the response body as a string. The whole
 * request body is written before the response code is checked, and any code other than 200 raises
 * an exception. An exception while writing disconnects the connection and is rethrown.
 */
package app.data;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUploader
{
  public URL url;



  public String upload (String endpoint, String metadata, String filePath)
    throws Exception
    {
      // Backslashes become forward slashes so the file name can be cut out with a single split on
      // "/"; for example a\b\c.txt becomes a/b/c.txt.
      filePath = filePath.replace("\\", "/");
      this.url = new URL(endpoint);
      HttpURLConnection connection = (HttpURLConnection)this.url.openConnection();
      connection.setUseCaches(false);  
      connection.setDoOutput(true);  

      connection.setRequestMethod("POST");
      connection.setRequestProperty("Connection", "Keep-Alive");  
      connection.setRequestProperty("Cache-Control", "no-cache");  
      String boundary = "___com_example_a82Jekf3ISfd982kjhdJEJFs930175___";
      String contentType = "multipart/form-data;boundary=" + boundary;
      connection.setRequestProperty("Content-Type", contentType);  

      // Connect and read each time out after 5 seconds.
      connection.setReadTimeout(5 * 1000);  
      connection.setConnectTimeout(5 * 1000);

      try
      {

        DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
        // metadata
        dos.writeBytes("--" + boundary + "\r\n");
        dos.writeBytes("Content-Disposition: form-data; name=\"metadata\"\r\n");
        dos.writeBytes("Content-Type: application/json\r\n\r\n");
        dos.writeBytes(metadata + "\r\n");
        // file
        dos.writeBytes("--" + boundary + "\r\n");
        // The last path segment becomes the part's filename: a/b/c.txt gives c.txt, and a path
        // without slashes is used whole.
        String[] parts = filePath.split("/");
        System.out.println("filename: " + parts[parts.length-1]);
        dos.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + parts[parts.length-1] + "\"\r\n");
        dos.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
        File file = new File(filePath);
        FileInputStream fis = new FileInputStream(file);
        // The whole file is held in memory, in a buffer sized from its length cast to int.
        byte[] data  = new byte[(int)file.length()];
        try
        {
          fis.read(data);
        }
        finally
        {
          fis.close();
        }
        dos.write(data);
        // The closing delimiter ends with two extra dashes, which marks the last part of the body.
        dos.writeBytes("\r\n--" + boundary + "--\r\n"); 
        dos.flush();
        dos.close();
      }
      catch (Exception ex)
      {
        // Disconnecting also closes the request stream.
        connection.disconnect();
        throw ex;
      }

      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new Exception("Unable to connect to " + endpoint + ".  Server returned HTTPS " + connection.getResponseCode() + ": " + connection.getResponseMessage() + ".");

      String responseBody = "";
      BufferedReader br = null; 
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
      else
        br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

      String line;
      // Lines are appended without their line breaks, so a multi-line response comes back as a
      // single line.
      while ((line = br.readLine()) != null)
        responseBody += line;

      br.close();

      return responseBody;
    }
}
