/*
 * Interface that a UI element implements so it can register for events, be ordered by priority and
 * handle events.
 */
package com.dorverel.app;

public interface DialogListener {
	/** 提供对该UI的注册所用 */
	public byte[] getData();

	/** 优先级 */
	public int getPriority();

	/** 事件处理 */
	public boolean handleEvent(Event e);

	/** 设置透明度 */
	public void setAlpha(final int n);

	/** 添加入事件队列要做的事情 */
	public void onAttach(Event e);
}
