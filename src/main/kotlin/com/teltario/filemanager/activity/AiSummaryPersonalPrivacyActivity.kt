/*
 * Shows the AI summary privacy statement, with an age checkbox and agree or disagree buttons. The
 * checkbox and its row feed AiSummaryPersonalPrivacyChecker.setChecked, and the checker's
 * agreementState flow sets whether agree is enabled. Either button saves a choice with
 * saveAgreement, then closes the screen.
 */
package com.teltario.filemanager.activity

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.teltario.filemanager.R
import kotlinx.coroutines.launch
import p3.AiSummaryPersonalPrivacyChecker
import s2.PrivacyStatements
import u3.AgeLimitProvider

class AiSummaryPersonalPrivacyActivity : PersistCollapsedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ai_summary_personal_privacy)
        setupActionBar()

        val checker = AiSummaryPersonalPrivacyChecker(this)

        val text = findViewById<TextView>(R.id.text)
        text.movementMethod = LinkMovementMethod.getInstance()
        // The LinkMovementMethod set above makes link spans in the built statement clickable.
        text.text = PrivacyStatements.main.build(this)

        val agree = findViewById<Button>(R.id.button_agree)
        agree.setOnClickListener { onAgreeClick(checker, this, it) }

        findViewById<Button>(R.id.button_disagree).setOnClickListener {
            onDisagreeClick(checker, this, it)
        }

        val ageLimit = AgeLimitProvider.getInstance().ageLimit
        findViewById<TextView>(android.R.id.text1).text = getString(R.string.age_statement, ageLimit)

        val checkbox = findViewById<CheckBox>(android.R.id.checkbox)
        // The listener is attached afterwards, so this initial value is not sent to setChecked.
        checkbox.isChecked = checker.agreementState.value
        checkbox.setOnCheckedChangeListener { button, isChecked ->
            onCheckedChanged(checker, button, isChecked)
        }

        val childStatement = findViewById<ViewGroup>(R.id.child_statement)
        // With no age limit the row is hidden and the box is forced on. Because the listener is
        // already attached, this calls checker.setChecked(true), unless the box was already
        // checked, in which case no change event fires.
        if (ageLimit.isEmpty()) {
            checkbox.isChecked = true
            childStatement.visibility = View.GONE
        } else {
            childStatement.visibility = View.VISIBLE
        }
        childStatement.setOnClickListener { onChildStatementClick(checkbox, it) }

        // Collection is tied to lifecycleScope, so it ends when the activity is destroyed.
        lifecycleScope.launch {
            checker.agreementState.collect {
                agree.isEnabled = it
            }
        }
    }

    /**
     * Only the up arrow enabled in setupActionBar is handled. Other items return false without
     * calling super.
     */
    override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == android.R.id.home) {
            finish()
            true
        } else false

    private fun onAgreeClick(
        checker: AiSummaryPersonalPrivacyChecker,
        activity: AiSummaryPersonalPrivacyActivity,
        view: View,
    ) {
        // Saves the current state value, the same value that drives the button's enabled state,
        // rather than a fixed true.
        checker.saveAgreement(checker.agreementState.value)
        activity.finish()
    }

    private fun onDisagreeClick(
        checker: AiSummaryPersonalPrivacyChecker,
        activity: AiSummaryPersonalPrivacyActivity,
        view: View,
    ) {
        checker.saveAgreement(false)
        activity.finish()
    }

    private fun onCheckedChanged(
        checker: AiSummaryPersonalPrivacyChecker,
        buttonView: CompoundButton,
        isChecked: Boolean,
    ) {
        checker.setChecked(isChecked)
    }

    private fun onChildStatementClick(checkbox: CheckBox, view: View) {
        // performClick toggles the box and fires its change listener, so tapping the row acts like
        // tapping the checkbox.
        checkbox.performClick()
    }
}
