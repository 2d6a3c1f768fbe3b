package com.allenex.memoplus.entity.data;

/**
 * One balance log row. CHARGE and CONSUME are the action values and also index arrays (0 and 1).
 */
public class BalanceLogEntity {
	public static final int CHARGE = 0;
	public static final int CONSUME = 1;

	public int id;
	public int action;
	public int money;
	public String detail;
	public long time;

	public void setId(int id) {
		this.id = id;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
