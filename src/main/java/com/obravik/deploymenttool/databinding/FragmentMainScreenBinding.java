/*
 * Wraps the inflated fragment_main_screen layout and gives typed access to its buttons, log scroll
 * container and two log text views. The inflate overloads build the view tree and pass its root to
 * bind, the only place an instance is created. bind resolves every required child by id in a fixed
 * order and either returns a fully populated binding or throws a NullPointerException naming the
 * first id it could not find, so a caller never holds a binding with a null field.
 */
package com.obravik.deploymenttool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obravik.deploymenttool.R;

public final class FragmentMainScreenBinding implements ViewBinding {
    public final Button buttonDbBackup;
    public final Button buttonDownloadAnydesk;
    public final Button buttonDownloadFileManager;
    public final Button buttonDownloadGboard;
    public final Button buttonDownloadLocalApp;
    public final Button buttonDownloadLocalResources;
    public final Button buttonDownloadRustdesk;
    public final Button buttonInstallServerAndPlugin;
    public final Button buttonInstallServerAndPluginJp;
    public final Button buttonOpenDownloadSite;
    public final Button buttonSwitchLanguage;
    public final ScrollView logScroll;
    /**
     * Kept private and exposed through getRoot so the root's static type is LinearLayout instead
     * of the plain View of the interface.
     */
    private final LinearLayout rootView;
    public final TextView textLogOutput;
    public final TextView textLogTitle;

    /**
     * Private, so every instance comes from bind and all of its fields have already been checked
     * as non-null.
     */
    private FragmentMainScreenBinding(LinearLayout rootView, Button buttonDbBackup, Button buttonDownloadAnydesk, Button buttonDownloadFileManager, Button buttonDownloadGboard, Button buttonDownloadLocalApp, Button buttonDownloadLocalResources, Button buttonDownloadRustdesk, Button buttonInstallServerAndPlugin, Button buttonInstallServerAndPluginJp, Button buttonOpenDownloadSite, Button buttonSwitchLanguage, ScrollView logScroll, TextView textLogOutput, TextView textLogTitle) {
        this.rootView = rootView;
        this.buttonDbBackup = buttonDbBackup;
        this.buttonDownloadAnydesk = buttonDownloadAnydesk;
        this.buttonDownloadFileManager = buttonDownloadFileManager;
        this.buttonDownloadGboard = buttonDownloadGboard;
        this.buttonDownloadLocalApp = buttonDownloadLocalApp;
        this.buttonDownloadLocalResources = buttonDownloadLocalResources;
        this.buttonDownloadRustdesk = buttonDownloadRustdesk;
        this.buttonInstallServerAndPlugin = buttonInstallServerAndPlugin;
        this.buttonInstallServerAndPluginJp = buttonInstallServerAndPluginJp;
        this.buttonOpenDownloadSite = buttonOpenDownloadSite;
        this.buttonSwitchLanguage = buttonSwitchLanguage;
        this.logScroll = logScroll;
        this.textLogOutput = textLogOutput;
        this.textLogTitle = textLogTitle;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * With no parent, the layout root's own layout_ attributes are not resolved against any
     * container until the view is added somewhere.
     */
    public static FragmentMainScreenBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentMainScreenBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false keeps the returned view the layout root, which bind casts to
        // LinearLayout; attaching is done by hand below instead.
        View root = inflater.inflate(R.layout.fragment_main_screen, parent, false);
        if (attachToParent) {
            // When attachToParent is true, parent must not be null, since addView is called on it
            // directly.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in a fixed order and the first null stops the chain, so only one missing view is
     * ever reported even if several are absent.
     */
    public static FragmentMainScreenBinding bind(View rootView) {
        // The same id variable is overwritten before each lookup, so when a check fails it still
        // holds the id that was not found; for example, if button_download_gboard is missing, the
        // first three lookups succeed, id ends as R.id.button_download_gboard and the message
        // names that resource.
        int id = R.id.button_db_backup;
        // The result is cast to the declared type on assignment, so a view with a matching id but
        // a different class fails with a ClassCastException rather than the missing-view error.
        Button buttonDbBackup = ViewBindings.findChildViewById(rootView, id);
        if (buttonDbBackup != null) {
            id = R.id.button_download_anydesk;
            Button buttonDownloadAnydesk = ViewBindings.findChildViewById(rootView, id);
            if (buttonDownloadAnydesk != null) {
                id = R.id.button_download_file_manager;
                Button buttonDownloadFileManager = ViewBindings.findChildViewById(rootView, id);
                if (buttonDownloadFileManager != null) {
                    id = R.id.button_download_gboard;
                    Button buttonDownloadGboard = ViewBindings.findChildViewById(rootView, id);
                    if (buttonDownloadGboard != null) {
                        id = R.id.button_download_local_app;
                        Button buttonDownloadLocalApp = ViewBindings.findChildViewById(rootView, id);
                        if (buttonDownloadLocalApp != null) {
                            id = R.id.button_download_local_resources;
                            Button buttonDownloadLocalResources = ViewBindings.findChildViewById(rootView, id);
                            if (buttonDownloadLocalResources != null) {
                                id = R.id.button_download_rustdesk;
                                Button buttonDownloadRustdesk = ViewBindings.findChildViewById(rootView, id);
                                if (buttonDownloadRustdesk != null) {
                                    id = R.id.button_install_server_and_plugin;
                                    Button buttonInstallServerAndPlugin = ViewBindings.findChildViewById(rootView, id);
                                    if (buttonInstallServerAndPlugin != null) {
                                        id = R.id.button_install_server_and_plugin_jp;
                                        Button buttonInstallServerAndPluginJp = ViewBindings.findChildViewById(rootView, id);
                                        if (buttonInstallServerAndPluginJp != null) {
                                            id = R.id.button_open_download_site;
                                            Button buttonOpenDownloadSite = ViewBindings.findChildViewById(rootView, id);
                                            if (buttonOpenDownloadSite != null) {
                                                id = R.id.button_switch_language;
                                                Button buttonSwitchLanguage = ViewBindings.findChildViewById(rootView, id);
                                                if (buttonSwitchLanguage != null) {
                                                    // Unlike the buttons before it, this one must be a
                                                    // ScrollView, and the last two views must be
                                                    // TextViews.
                                                    id = R.id.log_scroll;
                                                    ScrollView logScroll = ViewBindings.findChildViewById(rootView, id);
                                                    if (logScroll != null) {
                                                        id = R.id.text_log_output;
                                                        TextView textLogOutput = ViewBindings.findChildViewById(rootView, id);
                                                        if (textLogOutput != null) {
                                                            id = R.id.text_log_title;
                                                            TextView textLogTitle = ViewBindings.findChildViewById(rootView, id);
                                                            if (textLogTitle != null) {
                                                                // All fourteen children were found; the cast
                                                                // requires the layout's root element to be a
                                                                // LinearLayout.
                                                                return new FragmentMainScreenBinding((LinearLayout) rootView, buttonDbBackup, buttonDownloadAnydesk, buttonDownloadFileManager, buttonDownloadGboard, buttonDownloadLocalApp, buttonDownloadLocalResources, buttonDownloadRustdesk, buttonInstallServerAndPlugin, buttonInstallServerAndPluginJp, buttonOpenDownloadSite, buttonSwitchLanguage, logScroll, textLogOutput, textLogTitle);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric id into a readable name of the form package:id/entry,
        // so the message shows which view is missing instead of a raw number.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here, rather than returning null, means a layout lacking any required view
        // fails at bind time instead of later, when code uses the field.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
