package com.allenex.memoplus.entity.data;

/**
 * A purchasable item. Item 1 is the task slot: total slots = available + number.
 */
public class ItemEntity {
	public int id;
	public String name;
	public int price;
	public int number;
	public int available;

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setAvailable(int available) {
		this.available = available;
	}
}
