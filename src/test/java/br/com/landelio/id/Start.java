/*
 * Starts the app once, prints the first page loaded and the last call made to it, then closes the
 * activity.
 */
package br.com.landelio.id;

import org.junit.Test;

/** The start: mvn -q test -Dtest=Start runs the app under Robolectric and prints what it showed. */
public class Start extends AppTest {
	@Test
	public void start() throws Exception {
		startActivity();
		System.out.println("Página: " + PageShadow.calls.get(0));
		System.out.println("Última chamada à página: " + PageShadow.calls.get(PageShadow.calls.size() - 1));
		// Runs through destroy so the activity releases what it opened before the test ends.
		controller.pause().stop().destroy();
	}
}
