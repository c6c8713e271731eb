// Part of the back-end stand-in (see BackendServer): builds the sample books it serves, a PDF with
// an outline and an EPUB whose chapters are encrypted with the book's key.
package backend;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class SampleBooks {
	static final int PAGES_PER_CHAPTER = 2;

	/** Two pages a chapter, and an outline entry at each chapter's first page. */
	static byte[] pdf(BackendServer.Book book) throws IOException {
		PDDocument doc = new PDDocument();
		try {
			PDDocumentOutline outline = new PDDocumentOutline();
			doc.getDocumentCatalog().setDocumentOutline(outline);
			for (String chapter : book.chapters) {
				for (int i = 0; i < PAGES_PER_CHAPTER; i++) {
					PDPage page = new PDPage();
					doc.addPage(page);
					PDPageContentStream text = new PDPageContentStream(doc, page);
					text.beginText();
					text.setFont(PDType1Font.HELVETICA, 24);
					text.newLineAtOffset(72, 700);
					text.showText(chapter + " - page " + (i + 1));
					text.endText();
					text.close();
					if (i == 0) {
						PDPageFitDestination dest = new PDPageFitDestination();
						dest.setPage(page);
						PDOutlineItem item = new PDOutlineItem();
						item.setTitle(chapter);
						item.setDestination(dest);
						outline.addLast(item);
					}
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		} finally {
			doc.close();
		}
	}

	/** A plain zip; each chapter that toc.ncx names is Base64(IV || AES(key, XHTML)). */
	static byte[] epub(BackendServer.Book book, String key) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		put(zip, "mimetype", "application/epub+zip");
		put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
		for (int i = 1; i <= book.chapters.size(); i++) {
			String title = book.chapters.get(i - 1), file = "Text/chapter" + i + ".xhtml";
			manifest.append("<item id=\"c").append(i).append("\" href=\"").append(file).append("\" media-type=\"application/xhtml+xml\"/>");
			spine.append("<itemref idref=\"c").append(i).append("\"/>");
			nav.append("<navPoint id=\"np").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>").append(title)
					.append("</text></navLabel><content src=\"").append(file).append("\"/></navPoint>");
			StringBuilder body = new StringBuilder("<h1 id=\"h").append(i).append("\">").append(title).append("</h1>");
			if (i == 1) body.append("<p><img src=\"cover.png\" alt=\"cover\"/></p>");
			for (int n = 1; n <= 6 * i; n++) {
				body.append("<p id=\"p").append(i).append("-").append(n).append("\">").append(title).append("，第 ").append(n)
						.append(" 段。海風吹過港口，信紙在桌上輕輕翻動，她想起那年夏天寫下的每一個字。</p>");
			}
			put(zip, "OEBPS/" + file, BackendServer.encryptBase64(key, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
					+ "<head><title>" + title + "</title></head><body>" + body + "</body></html>"));
		}
		put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + book.title + "</dc:title><dc:identifier id=\"id\">" + book.items_id
				+ "</dc:identifier></metadata><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
				+ "<item id=\"cover\" href=\"Images/cover.png\" media-type=\"image/png\"/>" + manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
		put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
				+ "<head><meta name=\"dtb:uid\" content=\"" + book.items_id + "\"/></head><docTitle><text>" + book.title + "</text></docTitle><navMap>" + nav
				+ "</navMap></ncx>");
		zip.putNextEntry(new ZipEntry("OEBPS/Images/cover.png"));
		zip.write(BackendServer.png("/images/cover/" + book.items_id + ".png"));
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}

	private static void put(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}
}
