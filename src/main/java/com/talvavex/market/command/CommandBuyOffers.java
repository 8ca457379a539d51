package com.talvavex.market.command;

import com.talvavex.market.Market;

/**
 * Handles /buyoffers: the player's buy offers only
 */
public class CommandBuyOffers extends CommandOffers {
	
	public CommandBuyOffers (Market pl) {
		// Selector 1 lists buy offers only; permission and messages use buyoffers.
		super(pl, 1, "buyoffers");
	}

}
