package com.sysavan.biggerteaching.ui.fragment.gold

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.sysavan.biggerteaching.R

/**
 * Hosts the gold-coin ranking on its own; the ranking's back button closes this activity.
 */
class GoldRankingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gold_ranking_activity)
        if (savedInstanceState == null) {
            val fragment = GoldRankFrgment()
            fragment.setIndex1(1)
            supportFragmentManager.beginTransaction().add(R.id.gold_rank_container, fragment).commit()
        }
    }
}
