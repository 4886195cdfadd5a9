/*
 * Runs in the background and POSTs the params map as a form-encoded body to the first URL passed
 * in. It reports whether the server replied with a line reading exactly OK. The result is stored
 * in succeeded and also returned. Any exception is printed rather than thrown.
 */
package app.data;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class FormPostTask
  extends AsyncTask
{
  public Map<String, String> params;
  public Boolean succeeded = false;
  @Override
  public Object doInBackground (Object[] urls)
  {
    String[] urlStrings = (String[])urls;
    try
    {
        this.succeeded = false;
      
        HttpURLConnection con = (HttpURLConnection)new URL(urlStrings[0]).openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setUseCaches (true);
        con.setDoOutput (true);
        con.setDoInput(true);
        
        DataOutputStream output = new DataOutputStream(con.getOutputStream());
        int cnt = 0;
        String params = "";
        for (Object key : this.params.keySet())
        {
          if (cnt != 0)
            params = params + "&";
          // Only values are URL-encoded as UTF-8, while keys go in as written. Pairs are joined
          // with & in the map's iteration order, so {a: "x y"} gives a=x+y.
          params = params + key + "=" + URLEncoder.encode(this.params.get(key), "UTF-8");
          cnt++;
        }
        output.writeBytes(params);
        output.flush();
        output.close ();
      
      // Get response
      
        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String line;
        while ((line = br.readLine()) != null)
        {
          // Any single matching line is enough, wherever it appears in the body.
          if (line.equals("OK"))
            this.succeeded = true;
        }
        br.close();
      
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return this.succeeded;
  }

  @Override
  public void onPostExecute (Object result)
  {
  }
}
