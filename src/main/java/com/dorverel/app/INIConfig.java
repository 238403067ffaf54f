/*
 * Parses line-based config text into named sections of string key/value pairs and answers lookups
 * on them. Load decodes the stream as UTF-8 and feeds each line to ParseLine, which keeps the
 * current section in two fields across calls, so line order matters.
 */
package com.dorverel.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class INIConfig {

    /**
     * Maps each section name to a Hashtable of that section's keys and string values.
     */
    public Hashtable V;
    private Hashtable CurrentSection;
    private String   CurrentSectionName;

    /**
     * Writes only into an existing section; for an unknown section name the value is dropped.
     */
    public void SetStr( final String sectionName, final String key,  final String value )
    {
        final Hashtable section = (Hashtable)V.get(sectionName);
        if (section != null) section.put(key, value);
    }

    public INIConfig() {
      V =  new Hashtable();
    }
    private void Finalize() {
        if (V != null) {
            while (!V.isEmpty()) {
                Hashtable tbl = (Hashtable)(V.elements().nextElement());
                tbl.clear();
            }
            V.clear();
        }
        CurrentSectionName=null;
        CurrentSection=null;V=null;
    }
    private void ParseLine(String buf,int start,int end) {
        // Lines shorter than two characters, such as blank lines, are ignored.
        if ((end-start)<2) return;
        String left,right;
        char t=buf.charAt(start);
        if (t=='/'&&buf.charAt(start+1)=='/') return;
        switch (t) {
        // A line such as ":Audio" selects section "Audio" and creates it on first use; a repeated
        // name reuses the table, so keys merge.
        case':':
          left=buf.substring(start+1,end);
          if (!left.equals(CurrentSectionName)) {
              CurrentSectionName=left;
              CurrentSection=(Hashtable)V.get(CurrentSectionName);
              if (CurrentSection==null) {
                  CurrentSection=new Hashtable();
                  V.put(CurrentSectionName,CurrentSection);
              }
          }

          break;
        default:
          // Splits at the first '=' without trimming, so "vol = 5" stores key "vol " with value "
          // 5".
          int sep=buf.indexOf("=",start);
          if (sep>=0&&sep<end) {
              CurrentSection.put(buf.substring(start,sep),buf.substring(sep+1,end));
          }
          break;
        }
    }
    private static String asciiToUTF(final InputStream in){
        String ret = null;
        try{
            final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            for (int i; (i = in.read()) != -1; ) buf.write(i);

            ret = new String(buf.toByteArray(), "UTF-8");
        }catch(final Exception e){
        }
        return ret;
    }

    public void Load(InputStream is) throws IOException
    {
        String buf=asciiToUTF(is);
        if (buf == null) throw new IOException("Config could not be read");
        int start=0;
        int len=buf.length();
        for(int i = 0; i < len; i++) {
            char t=buf.charAt(i);

            switch (t) {
                default: continue;
                case '\r':
                case '\n': break;
            }
            ParseLine(buf,start,i);
            // After a '\r', a following '\n' is consumed so a CRLF pair ends one line.
            if (i+1<len&&buf.charAt(i+1)=='\n') i++;
            start=i+1;

        }
        if (start<(len-1)) {
            ParseLine(buf,start,len);
        }
    }

    public Hashtable GetSection(final String name) {
        return (Hashtable)V.get(name);
    }

    public String GetStr( final String sectionName, final String key ) {
        final Hashtable section = GetSection(sectionName);
        if( section == null ) return null;
        return (String) section.get( key );
    }

    public int GetInt( final String sectionName, final String key ) {
        final String value = GetStr(sectionName,key);
        // A missing key or section gives 0; a non-decimal value throws NumberFormatException.
        return value != null? Integer.valueOf(value).intValue() : 0;
    }

    public int GetHexInt( final String sectionName, final String key ) {
        final String value = GetStr(sectionName,key);
        // Reads base 16 with no prefix, so "ff" gives 255 while "0xff" throws.
        return value != null? Integer.valueOf( value, 16 ).intValue() : 0;
    }

}
