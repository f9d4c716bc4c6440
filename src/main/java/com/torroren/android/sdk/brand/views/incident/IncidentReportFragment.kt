/*
 * Shows an incident report form for one scan result, lets the user fill in text fields and
 * optionally capture a photo, and posts the report through IncidentPostRequest. onStart hides
 * every form section and then shows only those listed in the scan result's incidentSection,
 * setting a use flag for each; those flags make the matching fields mandatory. The send menu item
 * runs checkInputError, which also copies the field texts into the fragment's properties, and
 * sendRequest runs only if no error is found, on a background thread that reads those properties
 * and the captured bitmap. UI work from that thread (progress dialog, toast, navigating back) is
 * posted to the UI thread.
 */
package com.torroren.android.sdk.brand.views.incident

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.LightingColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.torroren.android.app.config.SdkConfigs
import com.torroren.android.app.config.ThemeColors
import com.torroren.android.util.display.DisplayMetricsHelper
import com.torroren.android.core.util.log.Logger
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.commons.ui.DialogFactory
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.avas.dtos.IncidentSection
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread

/**
 * scanResult supplies the sections to show and the sessionId sent with the report; it is fixed for
 * the fragment's lifetime.
 */
open class IncidentReportFragment(private val scanResult: AvScanResult) : Fragment() {
	// init
	protected var branding: ThemeColors
	/**
	 * Declared without initializer; this and the other two are assigned in the init block at the
	 * end of the class.
	 */
	protected var incidentPostRequest: IncidentPostRequest
	protected var dialogFactory: DialogFactory

	// variable
	var name: String? = null
	/**
	 * name, mail, buyingLocation, comment and country are filled from the text fields by
	 * checkInputError and are read by sendRequest, so they are only current after a validation
	 * pass.
	 */
	var mail: String? = null
	var buyingLocation: String? = null
	var comment: String? = null
	var country: String? = null
	/**
	 * Photo returned by the camera; onStart drops it unless imageIsCapturedFlag is set.
	 */
	var bmp: Bitmap? = null
	var progressDialog: ProgressDialog? = null
	/**
	 * Set only when bmp is non-null at send time; otherwise it keeps its previous value, null
	 * until a picture has been sent once.
	 */
	var pictureByteArray: ByteArray? = null
	/**
	 * Assigned in onPrepareOptionsMenu, so it is uninitialized until the menu has been prepared.
	 */
	private lateinit var menuSendItem: MenuItem

	/**
	 * Each use flag is set to true in onStart when its section is shown and is never set back to
	 * false; a true flag makes that field mandatory in checkInputError.
	 */
	protected var useNameFlag = false
	protected var useMailFlag = false
	protected var useBuyingLocFlag = false
	protected var useCommentFlag = false
	protected var useCountryFlag = false
	protected var usePictureFlag = false
	/**
	 * Set only by the camera result callback after a bitmap was stored; it gates both keeping bmp
	 * in onStart and the picture check.
	 */
	protected var imageIsCapturedFlag = false

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.send_mail, menu)
		super.onCreateOptionsMenu(menu, inflater)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		// Without this call the fragment's onCreateOptionsMenu is not invoked and the send item
		// never appears.
		setHasOptionsMenu(true)
		super.onCreate(savedInstanceState)
	}

	override fun onPrepareOptionsMenu(menu: Menu) {
		// The click listener is attached here, on every menu preparation, rather than in
		// onCreateOptionsMenu.
		menuSendItem = menu.findItem(R.id.menu_action_mail)
		menuSendItem.setOnMenuItemClickListener { item ->
			if (!checkInputError()) {
				closeKeyboard()
				sendRequest()
			}
			// Returning true marks the click as consumed whether or not the form was valid.
			true
		}
		super.onPrepareOptionsMenu(menu)
	}

	override fun onDestroy() {
		super.onDestroy()
	}

	override fun onResume() {
		super.onResume()
	}

	override fun onPause() {
		super.onPause()
		closeKeyboard()
		// The dialog may still be showing if the send thread has not finished; it is dismissed
		// here so it does not outlive the visible fragment.
		if (progressDialog != null) {
			if (progressDialog!!.isShowing) {
				progressDialog!!.dismiss()
			}
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_incident_report, container, false)
	}

	override fun onStart() {
		super.onStart()

		// The top bar is sized to the action bar height and tinted with the branding colors on
		// every start.
		val actionBarHeight: Int = DisplayMetricsHelper.getActionBarHeight(context).toInt()
		requireView().findViewById<RelativeLayout>(R.id.rlTopBar).setBackgroundColor(branding.fragmentBackgroundTitle(requireContext()))
		requireView().findViewById<RelativeLayout>(R.id.rlTopBar).layoutParams.height = actionBarHeight
		requireView().findViewById<AppCompatTextView>(R.id.tvTopBarTitle).setTextColor(branding.fragmentTextTitle())

		if (!imageIsCapturedFlag) bmp = null

		// Set in code so the mail field gets an email keyboard regardless of the layout's input
		// type.
		requireView().findViewById<TextInputEditText>(R.id.etMail).setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)

		// Every section is hidden first and then re-shown below from scanResult, so the visible
		// set always matches the scan result's incidentSection.
		disableAllRelativeLayout()
		setupColors()

		requireView().findViewById<AppCompatImageButton>(R.id.ibtnCapturePicture).setOnClickListener { v: View? ->
			val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
			takePictureLauncher.launch(intent)
		}

		val incidentSections: List<IncidentSection?>? = scanResult.incidentSection
		// An empty or null section list falls back to a default form of comment, name and picture.
		// For example, an empty list shows those three and makes them mandatory, while mail,
		// buying location and country stay hidden.
		if (incidentSections?.isEmpty() == true || scanResult.incidentSection == null) {
			useCommentFlag = true
			if (requireView().findViewById<RelativeLayout>(R.id.rlComment) != null) {
				requireView().findViewById<RelativeLayout>(R.id.rlComment).setVisibility(View.VISIBLE)
			}
			useNameFlag = true
			if (requireView().findViewById<RelativeLayout>(R.id.rlName) != null) {
				requireView().findViewById<RelativeLayout>(R.id.rlName).setVisibility(View.VISIBLE)
			}
			usePictureFlag = true
			if (requireView().findViewById<RelativeLayout>(R.id.rlPicture) != null) {
				requireView().findViewById<RelativeLayout>(R.id.rlPicture).setVisibility(View.VISIBLE)
			}
		}
		val listedSections: List<IncidentSection?>? = scanResult.incidentSection
		// Each listed section shows its layout and sets its flag; duplicates are harmless, and
		// unlisted values hit the empty else branch.
		if (listedSections != null) for (section in listedSections) {
			when (section) {
				IncidentSection.COMMENT -> {
					useCommentFlag = true
					if (requireView().findViewById<RelativeLayout>(R.id.rlComment) != null) {
						requireView().findViewById<RelativeLayout>(R.id.rlComment).setVisibility(View.VISIBLE)
					}
				}

				IncidentSection.EMAIL -> {
					useMailFlag = true
					if (requireView().findViewById<RelativeLayout>(R.id.rlMail) != null) {
						requireView().findViewById<RelativeLayout>(R.id.rlMail).setVisibility(View.VISIBLE)
					}
				}

				IncidentSection.WHERE_BUY_PRODUCT -> {
					useBuyingLocFlag = true
					if (requireView().findViewById<RelativeLayout>(R.id.rlBuyingLoc) != null) {
						requireView().findViewById<RelativeLayout>(R.id.rlBuyingLoc).setVisibility(View.VISIBLE)
					}
				}

				IncidentSection.NAME -> {
					useNameFlag = true
					if (requireView().findViewById<RelativeLayout>(R.id.rlName) != null) {
						requireView().findViewById<RelativeLayout>(R.id.rlName).setVisibility(View.VISIBLE)
					}
				}

				IncidentSection.UPLOAD_PICTURE -> {
					usePictureFlag = true
					if (requireView().findViewById<RelativeLayout>(R.id.rlPicture) != null) {
						requireView().findViewById<RelativeLayout>(R.id.rlPicture).setVisibility(View.VISIBLE)
					}
				}

				IncidentSection.COUNTRY -> {
					useCountryFlag = true
					if (requireView().findViewById<RelativeLayout>(R.id.rlCountry) != null) {
						requireView().findViewById<RelativeLayout>(R.id.rlCountry).setVisibility(View.VISIBLE)
					}
				}

				else -> {
				}
			}
		}
	}

	/**
	 * Returns true on the first failing field and false when all required input is present. Fields
	 * are checked in the order name, mail, buying location, comment, country, picture; each passed
	 * field has its error cleared. For example, with name filled and mail empty while useMailFlag
	 * is set, the name error is cleared, the mail error is set and true is returned, leaving later
	 * fields untouched.
	 */
	protected open fun checkInputError(): Boolean {
		name = requireView().findViewById<TextInputEditText>(R.id.etName).getText().toString()
		mail = requireView().findViewById<TextInputEditText>(R.id.etMail).getText().toString()
		buyingLocation = requireView().findViewById<TextInputEditText>(R.id.etBuyingLoc).getText().toString()
		comment = requireView().findViewById<TextInputEditText>(R.id.etComment).getText().toString()
		country = requireView().findViewById<TextInputEditText>(R.id.etCountry).getText().toString()

		// A field counts as missing only when its text is empty and its use flag is true; hidden
		// fields are never required.
		val mandatoryError = resources.getString(R.string.ContactUsMandatoryField)
		if (name.isNullOrEmpty() && useNameFlag) {
			requireView().findViewById<TextInputEditText>(R.id.etName).setError(mandatoryError)
			return true
		}
		requireView().findViewById<TextInputEditText>(R.id.etName).setError(null)
		if (mail.isNullOrEmpty() && useMailFlag) {
			requireView().findViewById<TextInputEditText>(R.id.etMail).setError(mandatoryError)
			return true
		}
		requireView().findViewById<TextInputEditText>(R.id.etMail).setError(null)
		if (buyingLocation.isNullOrEmpty() && useBuyingLocFlag) {
			requireView().findViewById<TextInputEditText>(R.id.etBuyingLoc).setError(mandatoryError)
			return true
		}
		requireView().findViewById<TextInputEditText>(R.id.etBuyingLoc).setError(null)
		if (comment.isNullOrEmpty() && useCommentFlag) {
			requireView().findViewById<TextInputEditText>(R.id.etComment).setError(mandatoryError)
			return true
		}
		requireView().findViewById<TextInputEditText>(R.id.etComment).setError(null)
		if (country.isNullOrEmpty() && useCountryFlag) {
			requireView().findViewById<TextInputEditText>(R.id.etCountry).setError(mandatoryError)
			return true
		}
		requireView().findViewById<TextInputEditText>(R.id.etCountry).setError(null)
		if (!imageIsCapturedFlag && usePictureFlag) {
			val cameraIcon: Drawable? = resources.getDrawable(R.drawable.ic_camera, null)
			// A LightingColorFilter with multiply 0 and add red replaces each pixel's color with
			// the branding red, marking the camera button as the missing field.
			val filter = LightingColorFilter(0, branding.red())
			requireView().findViewById<AppCompatImageButton>(R.id.ibtnCapturePicture).setColorFilter(filter)
			requireView().findViewById<AppCompatImageButton>(R.id.ibtnCapturePicture).setImageDrawable(cameraIcon)
			return true
		}

		return false
	}

	protected fun closeKeyboard() {
		try {
			// A missing input service or no focused view throws NullPointerException, which is
			// caught and only logged, so hiding the keyboard is best effort.
			val inputMgr = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
			inputMgr!!.hideSoftInputFromWindow(requireActivity().getCurrentFocus()!!.getWindowToken(), 0)
		} catch (exception: NullPointerException) {
			Logger.warn("IncidentReportFragment", exception.fillInStackTrace())
		}
	}

	protected open fun returnBackToScanScreen() {
		// Posted to the UI thread because sendRequest calls this from its background thread.
		activity?.runOnUiThread { getActivity()?.onBackPressed() }
	}

	fun createProgressDialog() {
		activity?.runOnUiThread {
			// Created once and reused. cancelProgressDialog dismisses it, and the same instance
			// can be shown again.
			if (progressDialog == null) progressDialog = dialogFactory.getSimpleProgressBarDialog(context, branding)
			progressDialog!!.show()
		}
	}

	fun cancelProgressDialog() {
		// Only dismisses; the instance is kept so createProgressDialog can show it again.
		activity?.runOnUiThread { if (progressDialog != null) progressDialog!!.dismiss() }
	}

	/**
	 * Runs the blocking post on a new thread; dialog, toast and navigation calls it makes each
	 * post themselves to the UI thread.
	 */
	protected open fun sendRequest() {
		thread {
			createProgressDialog()
			if (bmp != null) {
				val stream = ByteArrayOutputStream()
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				bmp!!.compress(Bitmap.CompressFormat.PNG, 100, stream)
				pictureByteArray = stream.toByteArray()
			}
			val content: IncidentPostRequest.IncidentReportContent? = IncidentPostRequest.IncidentReportContent(comment, buyingLocation, mail, name, country, pictureByteArray)
			// A null scan config id is sent as 0.
			val sendOK: Boolean = incidentPostRequest.sendPost(context, SdkConfigs.scanConfig.id() ?: 0, SdkConfigs.scanConfig.apiKey(), scanResult.sessionId, content)
			if (sendOK) {
				returnBackToScanScreen()
			} else {
				showError()
			}
			// Dismissed after the success or error handling has been posted, on both outcomes.
			cancelProgressDialog()
		}
	}

	open fun showError() {
		// Only shows a short toast; the form stays open with its input so the user can send again.
		activity?.runOnUiThread { Toast.makeText(context, getString(R.string.ResultUnexpectedError), Toast.LENGTH_SHORT).show() }
	}

	/**
	 * Registered as a property initializer, so registration happens while the fragment is
	 * constructed, before it is created.
	 */
	private val takePictureLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
		if (result.getResultCode() == Activity.RESULT_OK) {
			try {
				val extras = result.data?.extras
				// The "data" extra is the small bitmap the camera returns when no output file is
				// given; a missing extra or wrong type throws and is caught below.
				bmp = extras!!["data"] as Bitmap?
				requireView().findViewById<AppCompatImageButton>(R.id.ibtnCapturePicture).clearColorFilter()
				requireView().findViewById<AppCompatImageButton>(R.id.ibtnCapturePicture).setImageBitmap(bmp)
				imageIsCapturedFlag = true
			} catch (e: Exception) {
				Logger.error("AuthenticResultTemplateActivity, Error with ScenarioPicture")
				Logger.error(e.message)
			}
		}
	}

	/**
	 * makes all relative-layouts in the form invisible
	 */
	private fun disableAllRelativeLayout() {
		// Each lookup is null-checked, so a layout without one of these sections is skipped.
		if (requireView().findViewById<RelativeLayout>(R.id.rlBuyingLoc) != null) {
			requireView().findViewById<RelativeLayout>(R.id.rlBuyingLoc).setVisibility(View.GONE)
		}
		if (requireView().findViewById<RelativeLayout>(R.id.rlComment) != null) {
			requireView().findViewById<RelativeLayout>(R.id.rlComment).setVisibility(View.GONE)
		}
		if (requireView().findViewById<RelativeLayout>(R.id.rlMail) != null) {
			requireView().findViewById<RelativeLayout>(R.id.rlMail).setVisibility(View.GONE)
		}
		if (requireView().findViewById<RelativeLayout>(R.id.rlName) != null) {
			requireView().findViewById<RelativeLayout>(R.id.rlName).setVisibility(View.GONE)
		}
		if (requireView().findViewById<RelativeLayout>(R.id.rlCountry) != null) {
			requireView().findViewById<RelativeLayout>(R.id.rlCountry).setVisibility(View.GONE)
		}
		if (requireView().findViewById<RelativeLayout>(R.id.rlPicture) != null) {
			requireView().findViewById<RelativeLayout>(R.id.rlPicture).setVisibility(View.GONE)
		}
	}

	/**
	 * Applies the branding text, hint and label colors to all five fields, whether visible or not.
	 */
	private fun setupColors() {
		requireView().findViewById<TextInputEditText>(R.id.etName).setTextColor(branding.textViewPrimary(requireContext()))
		requireView().findViewById<TextInputEditText>(R.id.etMail).setTextColor(branding.textViewPrimary(requireContext()))
		requireView().findViewById<TextInputEditText>(R.id.etBuyingLoc).setTextColor(branding.textViewPrimary(requireContext()))
		requireView().findViewById<TextInputEditText>(R.id.etComment).setTextColor(branding.textViewPrimary(requireContext()))
		requireView().findViewById<TextInputEditText>(R.id.etCountry).setTextColor(branding.textViewPrimary(requireContext()))

		requireView().findViewById<TextInputEditText>(R.id.etName).setHintTextColor(branding.textViewSecondary(requireContext()))
		requireView().findViewById<TextInputEditText>(R.id.etMail).setHintTextColor(branding.textViewSecondary(requireContext()))
		requireView().findViewById<TextInputEditText>(R.id.etBuyingLoc).setHintTextColor(branding.textViewSecondary(requireContext()))
		requireView().findViewById<TextInputEditText>(R.id.etComment).setHintTextColor(branding.textViewSecondary(requireContext()))
		requireView().findViewById<TextInputEditText>(R.id.etCountry).setHintTextColor(branding.textViewSecondary(requireContext()))

		setInputTextLayoutColor(requireView().findViewById<TextInputLayout>(R.id.tilName), branding.checkboxChecked(requireContext()))
		setInputTextLayoutColor(requireView().findViewById<TextInputLayout>(R.id.tilMail), branding.checkboxChecked(requireContext()))
		setInputTextLayoutColor(requireView().findViewById<TextInputLayout>(R.id.tilBuyingLoc), branding.checkboxChecked(requireContext()))
		setInputTextLayoutColor(requireView().findViewById<TextInputLayout>(R.id.tilComment), branding.checkboxChecked(requireContext()))
		setInputTextLayoutColor(requireView().findViewById<TextInputLayout>(R.id.tilCountry), branding.checkboxChecked(requireContext()))
	}

	companion object {
		/**
		 * Writes the private mDefaultTextColor and mFocusedTextColor fields of TextInputLayout by
		 * reflection, each as a ColorStateList with a single color. If either field is missing or
		 * inaccessible, the exception is printed and the layout keeps whatever colors were already
		 * set.
		 */
		fun setInputTextLayoutColor(til: TextInputLayout, color: Int) {
			try {
				val mDefaultTextColor = TextInputLayout::class.java.getDeclaredField("mDefaultTextColor")
				mDefaultTextColor.isAccessible = true
				mDefaultTextColor[til] = ColorStateList(arrayOf(intArrayOf(0)), intArrayOf(color))
				val mFocusedTextColor = TextInputLayout::class.java.getDeclaredField("mFocusedTextColor")
				mFocusedTextColor.isAccessible = true
				mFocusedTextColor[til] = ColorStateList(arrayOf(intArrayOf(0)), intArrayOf(color))
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}

	/**
	 * Runs during construction, so branding reflects SdkConfigs.appSettings at the time the
	 * fragment is created.
	 */
	init {
		branding = SdkConfigs.appSettings.branding
		incidentPostRequest = IncidentPostRequest()
		dialogFactory = DialogFactory()
	}
}
