/*
 * Playback contract that TempFilePlayer implements; there, getState returns 0, 300 or 400.
 */
package javax.microedition.sound;

public interface SoundPlayer {

	public abstract Control getControl(String string);

	public abstract void prefetch();

	public abstract void setLooping(int i);

	public abstract void start();

	public abstract void pause();
	
	public abstract void deallocate();

	public abstract void close();

	public abstract int getState();

}
