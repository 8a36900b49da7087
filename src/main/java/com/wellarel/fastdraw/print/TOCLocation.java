/*
 * Location of the playbook's table of contents, on a given page under the playbook root, always
 * named "Contents".
 */
package com.wellarel.fastdraw.print;

import com.wellarel.commons.print.Page;

/**
 * The table of contents on the playbook cover page.
 */
public class TOCLocation extends FDLocation {

	public TOCLocation(Page page, PlaybookLocation playbook) {
		super(page, playbook);
	}

	@Override
	public String getName() {
		return "Contents";
	}
}
