package com.talvavex.market.command;

import com.talvavex.market.Market;

/**
 * Handles /selloffers: the player's sell offers only
 */
public class CommandSellOffers extends CommandOffers {
	
	public CommandSellOffers (Market pl) {
		// Selector -1 lists sell offers only; permission and messages use selloffers.
		super(pl, -1, "selloffers");
	}

}
