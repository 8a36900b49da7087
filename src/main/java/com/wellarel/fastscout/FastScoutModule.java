package com.wellarel.fastscout;

import com.wellarel.commons.dictionary.Product;
import com.wellarel.commons.dictionary.Sport;
import com.wellarel.fastscout.documents.DocumentManager;
import com.wellarel.fastscout.documents.ScoutDocumentManager;
import com.wellarel.fastscout.fastdraw.FastDrawClientModule;
import com.wellarel.fastscout.stats.StatsLauncher;
import com.wellarel.fastscout.stats.StatsLauncherFS;
import com.google.inject.Provider;
import com.google.inject.name.Names;

public class FastScoutModule extends AppDefinition {
  protected void configure() {
    // product name
    bind(String.class).annotatedWith(Names.named("AppName")).toInstance("FastScout");

    // product version
    bind(String.class).annotatedWith(Names.named("AppVersion")).toInstance("4.2.1");

    // product's splash screen
    bind(String.class).annotatedWith(Names.named("SplashGraphic")).toInstance("fastscoutsplash.png");

    // level offset
    bind(Integer.class).annotatedWith(Names.named("LevelOffset")).toInstance(330);

    // register the product
    bind(Product.class).toInstance(Product.FASTSCOUT);

    // document's name
    bind(String.class).annotatedWith(Names.named("Document")).toInstance("Scout");

    // help for the new document button
    bind(String.class)
        .annotatedWith(Names.named("NewDocumentHelp"))
        .toInstance(
            "<html><b>Scout:</b> This is your setup for each opponent. "
                + "You will have a scout name, date, and team you are scouting.<br>"
                + "Each Scout that you will work on will share the same group of topics.");

    // bind launcher to the implementation
    bind(StatsLauncher.class).to(StatsLauncherFS.class);

    // bind document manager to the implementation
    bind(DocumentManager.class).to(ScoutDocumentManager.class);

    // bind the live sport instance to the defined sport
    bind(Sport.class)
        .toProvider(
            new Provider<Sport>() {
              public Sport get() {
                return Data.getSport();
              }
            });

    // install the fastdraw module
    install(new FastDrawClientModule());
  }
}
