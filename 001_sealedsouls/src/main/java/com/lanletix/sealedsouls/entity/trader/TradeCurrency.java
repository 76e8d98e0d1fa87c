package com.lanletix.sealedsouls.entity.trader;

/** Валюта стороны сделки: предмет либо эссенция. */
public enum TradeCurrency {
    ITEM,
    ESSENCE;

    /** Противоположная валюта. */
    public TradeCurrency other() {
        return this == ITEM ? ESSENCE : ITEM;
    }
}
