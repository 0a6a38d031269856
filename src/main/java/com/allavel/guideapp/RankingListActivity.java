package com.allavel.guideapp;

/**
 * A ranking tab: the asset list on the ranking URL it is given.
 */
public class RankingListActivity extends AssetListActivity {
}
