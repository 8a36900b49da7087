/*
 * Installs FastScoutModule with a second module that overrides some of its bindings: three named
 * strings and the implementations of the stats launcher, document manager, toolbar, new-topic
 * dialog and setup wizard. Every other binding comes unchanged from the base module.
 */
package com.wellarel.frontoffice;

import com.wellarel.fastscout.AppDefinition;
import com.wellarel.fastscout.FastScoutModule;
import com.wellarel.fastscout.SetupProfessionalWizard;
import com.wellarel.fastscout.Toolbar;
import com.wellarel.fastscout.documents.DocumentManager;
import com.wellarel.fastscout.stats.StatsLauncher;
import com.wellarel.fastscout.topics.NewTopicDialog;
import com.wellarel.frontoffice.documents.FFODocumentManager;
import com.wellarel.frontoffice.stats.StatsLauncherFFO;
import com.wellarel.frontoffice.topics.NewTopicDialogFFO;
import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.google.inject.util.Modules;

/**
 * The Front Office product: FastScout's bindings, with project documents of many players in
 * place of scouts, and the Front Office toolbar, dialogs and stats viewer.
 */
public class FastFrontOfficeModule extends AppDefinition
{
  protected void configure()
  {
    // Modules.override replaces the base module's bindings for the same keys; installing both
    // modules side by side would fail, since Guice rejects a key bound twice.
    install(Modules.override(new FastScoutModule()).with(new AbstractModule()
    {
      protected void configure()
      {
        // Injection points annotated @Named with these names receive these strings.
        bind(String.class).annotatedWith(Names.named("AppName")).toInstance("Front Office");
        bind(String.class).annotatedWith(Names.named("Document")).toInstance("Project");
        // The html prefix makes a Swing component that shows this text render it as HTML, with the
        // bold label and the line break.
        bind(String.class)
            .annotatedWith(Names.named("NewDocumentHelp"))
            .toInstance(
                "<html><b>Project:</b> This is your setup for a group of players. "
                    + "You will have a project name, date, league and season, and the players you select.<br>"
                    + "Each Project that you will work on will share the same group of topics.");

        // Each of these bindings replaces the base module's implementation, so injecting the
        // interface or base class yields the FFO class named here.
        bind(StatsLauncher.class).to(StatsLauncherFFO.class);
        bind(DocumentManager.class).to(FFODocumentManager.class);
        bind(Toolbar.class).to(ToolbarFFO.class);
        // Personnel topics made in this dialog use PersonnelElementFFO.
        bind(NewTopicDialog.class).to(NewTopicDialogFFO.class);
        bind(SetupProfessionalWizard.class).to(SetupFFOWizard.class);
      }
    }));
  }
}
