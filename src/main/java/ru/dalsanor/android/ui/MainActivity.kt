/*
 * Hosts the app's navigation. It inflates the main layout, takes the NavController from the
 * nav_host NavHostFragment and wires the bottom navigation to it. It also sets the header subtitle
 * to each destination's label whenever the destination changes.
 */
package ru.dalsanor.android.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import ru.dalsanor.android.R
import ru.dalsanor.android.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Works only after setContentView, since nav_host is created while the layout inflates;
        // the cast requires that container to hold a NavHostFragment.
        val navController =
            (supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController
        binding.bottomNav.setupWithNavController(navController)
        navController.addOnDestinationChangedListener { _, destination, _ ->
            binding.headerSubtitle.text = destination.label
        }
    }
}
