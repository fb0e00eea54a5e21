/*
 * Sets up a toolbar as the action bar, ties it to the navigation graph, and routes Up presses
 * through the same app bar configuration.
 */
package com.obravik.deploymenttool

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import com.obravik.deploymenttool.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // This must run before setupActionBarWithNavController, which updates the action bar that
        // is set here.
        setSupportActionBar(binding.toolbar)

        val navController = findNavController(R.id.nav_host_fragment_content_main)
        // The graph's start destination counts as top level, so no Up arrow shows there.
        appBarConfiguration = AppBarConfiguration(navController.graph)
        setupActionBarWithNavController(navController, appBarConfiguration)
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment_content_main)
        // Falls back to default Up handling when the nav controller cannot navigate up.
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }
}
