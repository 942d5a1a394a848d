package t3.utils.gui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Image;

/**
 * Images loaded from the class path, made once per path and shared; JFace's image registry owns
 * and disposes them with the display.
 */
public final class ImageSource {

	private ImageSource() {
	}

	/**
	 * @param path class path resource, e.g. "/t3/utils/fc/16x16/open.png"
	 */
	public static Image getImage(String path) {
		ImageRegistry registry = JFaceResources.getImageRegistry();
		Image image = registry.get(path);
		// The first request registers a descriptor; the registry then creates the image on get and
		// returns that same instance on later calls.
		if (image == null) {
			registry.put(path, ImageDescriptor.createFromFile(ImageSource.class, path));
			image = registry.get(path);
		}
		return image;
	}
}
