/*
 * Builds a fixed table of 15 item records for one owner creature and publishes the latest table
 * through a static instance. Items differ by flag bit and by which of cost, amount, damage, range
 * and model they fill; items 1 and 12 take their current figures from per-level arrays at level 0.
 * grant and chargeItem index the five-entry capacities and prices arrays and pass the value to the
 * owner's stats.
 */
package com.gardelin.game;

//武器：装备
public final class WeaponTable
{
	//所有者
	public Creature owner;
	/**
	 * Indexed by level in grant, so only 0..4 are valid; for example, grant(2) adds 14 to the
	 * score.
	 */
	public int[] capacities = {8, 11, 14, 7, 8};
	
	//武器：条目
	public WeaponInfo[] items;
	/**
	 * Indexed by chargeItem, 0..4; for example, chargeItem(1) charges 1000.
	 */
	private int[] prices = {500, 1000, 1500, 1000, 1500};
	
	//武器：全局
	public static WeaponTable instance;
	
	public WeaponTable(Creature creature)
	{
		this.owner = creature;
		this.initItems();
		
		//新实例：绑定
		WeaponTable.instance = this;
	}

	//初始化15个条目
	private void initItems() 
	{
		this.items = new WeaponInfo[15];
		// Index 9 has no case, so its record keeps the WeaponInfo defaults.
		for (int i = 0; i < this.items.length; ++i) 
		{
			this.items[i] = new WeaponInfo();
			final WeaponInfo weaponInfo = this.items[i];
			
			switch (i) 
			{
				case 0:
					weaponInfo.flags |= 0x80;
					weaponInfo.ranged = 1;
					weaponInfo.cost = 10;
					break;
				
				case 7: 
					weaponInfo.cost = 100;
					weaponInfo.amount = 40;
					weaponInfo.flags |= 0x2;
					break;
				
				case 8: 
					weaponInfo.cost = 300;
					weaponInfo.amount = 100;
					weaponInfo.flags |= 0x2;
					break;
				
				case 1:
					weaponInfo.flags |= 0x4;
					weaponInfo.level = 0;
					weaponInfo.damages = new int[] { 100, 125, 200 };
					weaponInfo.ranges = new int[] { 20, 40, 60 };
					weaponInfo.thresholds = new int[] { 0, 300, 2000 };
					// Level 0 selects the first entry of each array, so this item starts at amount
					// 0, damage 100 and range 20; the thresholds 300 and 2000 belong to levels 1
					// and 2.
					weaponInfo.amount = weaponInfo.thresholds[weaponInfo.level];
					weaponInfo.damage = weaponInfo.damages[weaponInfo.level];
					weaponInfo.range = weaponInfo.ranges[weaponInfo.level];
					weaponInfo.model = "/entities/axe.sia";
					weaponInfo.ranged = 1;
					break;
				
				case 12:
					weaponInfo.flags |= 0x4;
					weaponInfo.level = 0;
					weaponInfo.model = "/entities/axe_suiri.sia";
					weaponInfo.damages = new int[] { 180, 230, 270 };
					weaponInfo.ranges = new int[] { 70, 90, 120 };
					// Both upper thresholds are 2000, and at level 0 this item starts at damage
					// 180 and range 70.
					weaponInfo.thresholds = new int[] { 0, 2000, 2000 };
					weaponInfo.amount = weaponInfo.thresholds[weaponInfo.level];
					weaponInfo.damage = weaponInfo.damages[weaponInfo.level];
					weaponInfo.range = weaponInfo.ranges[weaponInfo.level];
					weaponInfo.ranged = 0;
					break;
				
				case 13:
					// Items 13 and 14 have fixed figures and no per-level arrays, so nothing can
					// raise their level.
					weaponInfo.amount = 16000;
					weaponInfo.flags |= 0x4;
					weaponInfo.damage = 600;
					weaponInfo.range = 550;
					weaponInfo.model = "/entities/axe_leitingchui.sia";
					weaponInfo.ranged = 0;
					break;
				
				case 14:
					weaponInfo.amount = 18000;
					weaponInfo.flags |= 0x4;
					weaponInfo.damage = 700;
					weaponInfo.range = 600;
					weaponInfo.model = "/entities/axe_dragon.sia";
					weaponInfo.ranged = 0;
					break;
				
				case 2:
					weaponInfo.cost = 50;
					weaponInfo.amount = 30;
					weaponInfo.flags |= 0x1;
					break;
				
				case 3:
					weaponInfo.cost = 400;
					weaponInfo.amount = 280;
					weaponInfo.flags |= 0x1;
					break;
				
				case 4:
					weaponInfo.cost = 1000;
					weaponInfo.amount = 750;
					weaponInfo.flags |= 0x1;
					break;
				
				case 5: 
					weaponInfo.slot = 0;
					weaponInfo.amount = 5;
					weaponInfo.flags |= 0x8;
					break;
				
				case 6: 
					weaponInfo.slot = 0;
					weaponInfo.amount = 2000;
					weaponInfo.flags |= 0x40;
					break;
				
				case 10: 
					weaponInfo.slot = 0;
					weaponInfo.amount = 4;
					weaponInfo.flags |= 0x10;
					break;
				
				case 11: 
					weaponInfo.slot = 0;
					weaponInfo.amount = 1000;
					weaponInfo.flags |= 0x20;
					break;
			}
		}
	}
	
	/**
	 * Kill reward by the spawner level, as Creature.applyPickup gives it.
	 */
	public final void grant(int level)
	{
		this.owner.stats.addScore(this.capacities[level]);
	}

	//按编号收取对应价格
	public final void chargeItem(int index) 
	{
		// An index outside 0..4 fails on the prices array before anything is charged.
		this.owner.stats.charge(this.prices[index]);
	}
}
