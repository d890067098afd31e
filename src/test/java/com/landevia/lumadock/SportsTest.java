/*
 * Walks the sports screens of a signed-in app against the panel's fixed listings, tables and
 * headlines. Each tab's content is checked, and so is the sport choice carrying over from one tab
 * to the next. An event row leads to the player, a channel chooser or a search filled in with the
 * event's channel. The original-article link is checked through the next started activity. The
 * helpers wait for the player's title, press back and let queued work run, and read a standings
 * row as the texts of its cells.
 */
package com.landevia.lumadock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The sports dock — listings, overview, news, an event resolved to a channel, find channel, read original. */
public class SportsTest extends PanelTestCase {

  @Test public void sports() {
    signIn();
    click("OPEN THE SPORTS DOCK");
    awaitText("Harbour City v Northgate Rovers");             // live now, so it leads today's listing
    awaitText("IN THE SPOTLIGHT");
    click("Next 7 days");
    click("Formula 1");
    // Choosing one sport narrows the week's count and drops the football match from the list.
    awaitText("Next 7 days · 2 major events · UK time");
    awaitText("Harbour Grand Prix · Qualifying");
    assertNull(find("Harbour City v Northgate Rovers"));

    click("Overview");                                       // keeps Formula 1
    awaitText("Drivers' standings");
    // The whole row is compared cell by cell, so an added or reordered column fails here.
    assertEquals(List.of("1", "A. Reyes", "Velocity Racing", "61"), row("A. Reyes"));
    awaitText("1. T. Okoro · Velocity Racing");              // the latest race's result
    click("Football");
    awaitText("Premier League table");
    assertEquals(List.of("1", "Harbour City", "3", "2", "1", "0", "+4", "7"), row("Harbour City"));

    click("News");                                           // keeps Football
    awaitText("Sports desk · 3 headlines · page 1");
    click("All headlines");
    awaitText("Sports desk · 6 headlines · page 1");
    click("Next ›");
    // Six headlines at three a page make two pages; the second holds the last three.
    awaitText("Sports desk · 3 headlines · page 2");
    awaitText("Northgate Oval pitch expected to help the seamers");

    click("Listings");
    awaitText("Harbour City v Northgate Rovers");
    click("▶  Open live channel");                            // the hero: one channel of the source carries it
    awaitPlayer("Arena Sport 1 HD");
    back();
    // Back from the player returns to the dock, still on the week view.
    awaitText("Next 7 days · ");
  }

  @Test public void anEventOnSeveralChannelsAsksWhichAndAnUnmatchedOneFindsTheChannelInSearch() {
    signIn();
    click("OPEN THE SPORTS DOCK");
    click("Next 7 days");
    click("Kingsbridge United v Riverside Athletic");
    awaitText("Choose the live channel");
    awaitText("Arena Sport 1 HD");
    click("Arena Sport 2 FHD");
    // Picking one of several carrying channels opens the player on that channel.
    awaitPlayer("Arena Sport 2 FHD");
    back();

    click("PPV");
    click("Vega v Okafor · Heavyweight title");               // no channel of the source carries it
    awaitText("None of your provider's live channels carries Arena Box Office.");
    // No match means no library section for this event.
    assertNull(find("Matched in your library"));
    click("Find channel in my library  ›");
    awaitText("Search your sources");
    awaitText("Live TV ▾");
    awaitText("No matching titles.");
    awaitText("Northwind TV ▾");
    assertTrue(find("Arena Box Office") instanceof EditText);   // the query, on this source's live channels
    back();
    awaitText("Next 7 days · 1 major event · UK time");       // back on the dock, PPV still chosen
  }

  @Test public void readOriginalOpensOnlyAllowedPublishersOverHttps() {
    signIn();
    click("OPEN THE SPORTS DOCK");
    click("News");
    click("Harbour City aim to stay top against Northgate Rovers");
    click("Read original article  ↗");
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The link leaves the app as an ACTION_VIEW intent carrying the exact article URL.
    assertEquals("https://www.bbc.co.uk/sport/football/harbour-city-northgate-preview", view.getDataString());
    click("Back to headlines");

    click("Kingsbridge United sweat on the fitness of their captain");   // https, but not a listed publisher
    click("Read original article  ↗");
    awaitText("The original article could not open on this device.");
    // The refused link started no activity and showed only a message.
    assertNull(shadowOf(activity).getNextStartedActivity());
    click("OK");
    click("Back to headlines");

    click("Next ›");
    click("First-round leader shares the secret of his short game");     // a plain http link
    awaitText("Open the original publisher for this story.");
    // For this story there is no article button at all, only the text that points to the
    // publisher.
    assertNull(find("Read original article"));
  }

  // ---- helpers ----

  private void awaitPlayer(String title) {
    // The title view is absent until the player is shown, so the wait polls for it and then for
    // the expected title.
    await("the player on " + title, () -> {
      TextView view = activity.findViewById(R.id.ld_player_title);
      return view != null && view.getText().toString().equals(title);
    });
  }

  private void back() {
    activity.onBackPressed();
    // Lets the work the back press queues run before the next lookup.
    idle();
  }

  /** The cells of the standings row that holds the text. */
  private List<String> row(String cell) {
    // The text's parent is taken as the row; every child is assumed to be a TextView.
    ViewGroup line = (ViewGroup) awaitText(cell).getParent();
    List<String> cells = new ArrayList<>();
    for (int i = 0; i < line.getChildCount(); i++) cells.add(((TextView) line.getChildAt(i)).getText().toString());
    return cells;
  }
}
