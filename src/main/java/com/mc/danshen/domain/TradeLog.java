/*
 * Plain bean for one transaction, with no logic. money is an int here while UserInfo.money is a
 * long, so moving a balance into this field needs an explicit narrowing cast. ischarge is an int
 * stored unchecked.
 */
package com.mc.danshen.domain;

/**
 * One wallet transaction.
 */
public class TradeLog {
	private int tid;
	private int trade_time;
	private int ischarge;
	private int money;
	private String description;
	public int getTid() {
		return tid;
	}
	public void setTid(int tid) {
		this.tid = tid;
	}
	public int getTrade_time() {
		return trade_time;
	}
	public void setTrade_time(int trade_time) {
		this.trade_time = trade_time;
	}
	public int getIscharge() {
		return ischarge;
	}
	public void setIscharge(int ischarge) {
		this.ischarge = ischarge;
	}
	public int getMoney() {
		return money;
	}
	public void setMoney(int money) {
		this.money = money;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
