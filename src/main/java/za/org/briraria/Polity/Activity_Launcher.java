/*
 * Entry activity that loads app configuration and passes any non-empty defaultArticleID extra to
 * the ArticleCache singleton. It then opens the splash screen and closes itself with a fade.
 */
package za.org.briraria.Polity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrarel.greatwhitelabel.Activity_SplashScreen;
import com.jalrarel.greatwhitelabel.AppConfig;
import com.jalrarel.greatwhitelabel.ArticleCache;

public class Activity_Launcher extends AppCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Config load failures are swallowed, so launch still goes on to the splash screen.
        try{
            AppConfig.initWithContext(this).loadConfig();
        }
        catch (Exception e){}

        if(getIntent().getStringExtra("defaultArticleID") != null && !getIntent().getStringExtra("defaultArticleID").equals(""))
        {
            ArticleCache.getInstance().message = getIntent().getStringExtra("defaultArticleID");
            // Removed so the launch intent no longer carries the ID once it is cached.
            getIntent().removeExtra("defaultArticleID");
        }

        Intent intent = new Intent(this, Activity_SplashScreen.class);
        startActivity(intent);

        this.finish();
        overridePendingTransition(R.anim.fade_out, R.anim.fade_out);
    }
}
