package com.zalmeto.endlesstemplerun.aha;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.syrerel.thirdParty.AdManager;
import com.syrerel.thirdParty.PermissionsUtil;
import com.unity3d.player.UnityPlayer;

/**
 * The game's start: shows the engine's player view under the banner container and starts the
 * ad and permission bridges.
 */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;
    // Holds banner_ad_container; NineAppsManager looks the container up here.
    public FrameLayout mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without a parent; it becomes the content view only after the player view is
        // added.
        mainLayout = (FrameLayout) getLayoutInflater().inflate(R.layout.unity_player_layout, null);
        mUnityPlayer = new UnityPlayer(this);
        // Index 0 keeps the banner container drawn above the game.
        mainLayout.addView(mUnityPlayer, 0);
        setContentView(mainLayout);

        // Both bridges receive the activity once its content view is set.
        PermissionsUtil.getInstance().init(this);
        // mainLayout must be set first: NineAppsManager.init reads it.
        AdManager.getInstance().init(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is forwarded after super, whatever its request code.
        PermissionsUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
