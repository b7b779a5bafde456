/*
 * Stand-in for the host platform's API (not the platform): the metadata of a tab page.
 */
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ControlAp;

public class TabPageAp extends ControlAp<Container> {
}
