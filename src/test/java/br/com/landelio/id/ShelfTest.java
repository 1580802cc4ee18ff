/*
 * Checks what startup does with the shelf. It sends the owned and previewed books to the page,
 * asks the page to check each promo code, asks for missing covers, and deletes downloaded books
 * that are no longer owned. It also checks the bridge calls that report an expired promo code and
 * send the owned list.
 */
package br.com.landelio.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

public class ShelfTest extends AppTest {
	@Test
	public void startSendsTheShelfAndRemovesBooksNoLongerOwned() throws Exception {
		// 111 is bought, 222 came with a promo code, 333_preview is only a preview, and 444 is on
		// disk but owned by nobody. Only 444 has a cover thumbnail.
		own("111", "false", "");
		own("222", "true", "CODE1");
		write(new File(downloads, "111/OEBPS/content.opf"), OPF);
		write(new File(downloads, "333_preview/OEBPS/content.opf"), OPF);
		write(new File(downloads, "444/OEBPS/content.opf"), OPF);
		write(new File(downloads, "thumbs/444.jpg"), "");
		startActivity();
		String shelf = lastCall("livrosComprados");
		for (String isbn : new String[] { "111", "222", "333_preview" }) {
			assertTrue(shelf, shelf.contains(isbn));
		}
		// montaEstante must be the page call made right after the shelf list.
		assertEquals("javascript:montaEstante()",
				PageShadow.calls.get(PageShadow.calls.indexOf(shelf) + 1));
		assertTrue(PageShadow.calls.contains("javascript:checkPromocode('CODE1', '222')"));
		// 111 has no thumbnail on disk, so the page is asked to fetch its cover.
		assertTrue(PageShadow.calls.contains("javascript:downloadCapa('111')"));
		assertTrue(new File(downloads, "111/OEBPS/content.opf").exists());
		assertTrue(new File(downloads, "333_preview").exists());
		assertTrue(new File(downloads, "thumbs/444.jpg").exists());
		// The unowned book's folder goes, but its thumbnail stays.
		assertFalse(new File(downloads, "444").exists());
	}

	@Test
	public void expiredPromoCodeRemovesItsBooks() throws Exception {
		own("222", "true", "CODE1");
		own("223", "true", "CODE2");
		startActivity();
		// 1 keeps CODE1's books. 0 removes every row taken with CODE2.
		bridge.checkPromocode(1, "CODE1", "222");
		bridge.checkPromocode(0, "CODE2", "223");
		assertEquals(Collections.singleton("222:CODE1"), owned(true));
	}

	@Test
	public void myBooksSendsTheOwnedList() throws Exception {
		own("111", "false", "");
		startActivity();
		PageShadow.calls.clear();
		bridge.userBooks();
		settle();
		// The page must get a quoted JSON-style array that holds 111 as a whole word.
		assertTrue(lastCall("meusLivros").matches("javascript:meusLivros\\('\\[.*\\b111\\b.*\\]'\\)"));
	}
}
