/*
 * Holds one changed occurrence: its id, start and end in milliseconds, and an enable flag that
 * starts true.
 */
package com.rentebex.sonyericsson.mail.ui.calendar.helper;

public class ExceptionInstance {
	public ExceptionInstance(long _id, long _s, long _e) {// 初始化
		startTime = _s;
		endTime = _e;
		id = _id;
		bEnable = true;
	}

	public long id;// 唯一标识该异常变更
	public long startTime;// 变更期的开始时间（milliseconds）
	public long endTime;// 变更期的结束时间（milliseconds）
	public boolean bEnable;// 启用该时间段

};
