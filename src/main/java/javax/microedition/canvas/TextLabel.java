/*
 * Stores a label string and creates an Android TextView showing it, using the ResourceLoader
 * context.
 */
package javax.microedition.canvas;

import android.widget.TextView;

import com.dorverel.app.ResourceLoader;

public class 
	TextLabel extends AbstractCanvas 
{
	
	private TextView textView;
	private String text;
	
	public TextLabel( String text )
	{
		this.text = text;
		this.textView = new TextView( ResourceLoader.getContext() );
		textView.setText( text );
	}

}
