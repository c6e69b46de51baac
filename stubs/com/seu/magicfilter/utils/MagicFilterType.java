// Stand-in for com.seu.magicfilter.utils.MagicFilterType (MagicFilter, bundled with yasea): the filter names; no filter is applied.
package com.seu.magicfilter.utils;

public enum MagicFilterType {
    BEAUTY
}
