/*
 * Robolectric tests of the account screens, run against a local BackendServer through AppHost.
 * Each test starts the app, logs in as alice and then changes her data on the server directly,
 * with orders, a second device or the deregistration count. It opens screens through the drawer
 * and reads their lists and alerts. The tests cover the drawer's packages and logout, overlapping
 * package requests, device listing and removal, and the order records filtered by period.
 */
package com.galmebex.dp.books.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.net.ApiConnect;
import com.galmebex.dp.books.android.variable.PackageData;
import com.galmebex.dp.books.android.shelf.ShelfActivity;
import com.galmebex.dp.books.fridayreading.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** J11 (logged-in rows), J13 logout, J14 devices, J15 records. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private BackendServer server;
	private Activity main;
	private BackendServer.Account alice;

	@Before
	public void start() throws Exception {
		server = AppHost.server();
		// The first account must be the one that logs in as "alice" below, since the tests change
		// this object to change what the server returns.
		alice = server.data.accounts.get(0);
		main = AppHost.next(AppHost.launch(), 2000);
		AppHost.login(main, "alice", "alice123");
	}

	@After
	public void stop() {
		// Stops the server started for this test, so the next test gets a fresh one.
		server.stop();
	}

	private ExpandableListView drawer() {
		main.findViewById(R.id.main_ib_drawer).performClick();
		// Settled before the list is read, so the drawer's contents are in place.
		AppHost.settle();
		return (ExpandableListView) main.findViewById(R.id.drawer_list);
	}

	private Activity drawerRow(int row) {
		// Resuming first makes the main screen refresh before the drawer is opened.
		AppHost.resume(main);
		ExpandableListView list = drawer();
		// Clicks a group row by its flat position: row 2 opens the records and row 3 the devices.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(row)), 0);
		Activity page = AppHost.next(main, 100);
		AppHost.settle();
		return page;
	}

	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		// Example: an offset of -5 gives the date five days before today, in the form yyyy-MM-dd.
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Only the tests mark an order paid, by changing the server's data. */
	private void paid(String pag_id, int start, int end) {
		BackendServer.Order order = new BackendServer.Order();
		order.pag_id = pag_id;
		order.start_date = day(start);
		order.end_date = day(end);
		alice.orders.add(order);
	}

	/** Another device of alice's, registered elsewhere. */
	private void addTablet() {
		BackendServer.Device tablet = new BackendServer.Device();
		// A device ID different from this device's, so it appears as a second, removable entry.
		tablet.id = "alices-tablet";
		tablet.name = "平板";
		tablet.date = day(0);
		alice.devices.add(tablet);
	}

	@Test
	public void drawerListsTheMembersPackagesAndLogsOut() {
		ExpandableListView list = drawer();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Group 1 holds the member's packages, and alice has exactly one.
		assertEquals(1, adapter.getChildrenCount(1));
		assertEquals("alice@example.com", ((TextView) main.findViewById(R.id.drawer_tv_account)).getText().toString());
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		assertEquals(ShelfActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		Button logout = (Button) main.findViewById(R.id.drawer_btn_login);
		// The same button reads 登出 while logged in and 登入 once logged out.
		assertEquals("登出", logout.getText().toString());
		logout.performClick();
		assertFalse(((GlobalVariable) main.getApplication()).isLogin());
		assertEquals("登入", logout.getText().toString());
	}

	/** The store's refresh on resume and the drawer's refresh run at once on the one shared client. */
	@Test
	public void overlappingRefreshesEachGetTheMembersPackages() throws Exception {
		final GlobalVariable global = (GlobalVariable) main.getApplication();
		// 16 calls on 4 threads make the requests overlap on the shared client.
		ExecutorService threads = Executors.newFixedThreadPool(4);
		List<Future<ArrayList<PackageData>>> calls = new ArrayList<>();
		for (int i = 0; i < 16; i++) {
			calls.add(threads.submit(new Callable<ArrayList<PackageData>>() {
				public ArrayList<PackageData> call() {
					return ApiConnect.getPackageList(global, global.getUserData());
				}
			}));
		}
		for (Future<ArrayList<PackageData>> call : calls) {
			ArrayList<PackageData> packages = call.get();
			// Every call must return alice's single package, with ID "1".
			assertEquals(1, packages.size());
			assertEquals("1", packages.get(0).getID());
		}
		threads.shutdown();
	}

	@Test
	public void devicesListThisOneAndRemoveAnother() {
		addTablet();

		Activity devices = drawerRow(3);
		assertEquals(DeviceActivity.class, devices.getClass());
		ExpandableListView list = (ExpandableListView) devices.findViewById(R.id.device_elist);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Group 1 lists this device and the tablet.
		assertEquals(2, adapter.getChildrenCount(1));
		View mine = adapter.getChildView(1, 0, false, null, list);
		// The flag marks the current device, which is child 0.
		assertEquals(View.VISIBLE, mine.findViewById(R.id.device_item_iv_flag).getVisibility());
		View other = adapter.getChildView(1, 1, true, null, list);
		assertEquals("平板", ((TextView) other.findViewById(R.id.device_item_tv_device)).getText().toString());
		other.findViewById(R.id.device_item_btn).performClick();
		AppHost.settle();
		assertEquals(1, alice.devices.size());
		// After the removal the server shows one device left and a deregistration count of 1.
		assertEquals(1, alice.canDel);
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
	}

	@Test
	public void removingIsRefusedWhenNoDeregistrationIsLeft() {
		// With no deregistrations left, removal must be refused.
		alice.canDel = 0;
		addTablet();
		Activity devices = drawerRow(3);
		ExpandableListView list = (ExpandableListView) devices.findViewById(R.id.device_elist);
		list.getExpandableListAdapter().getChildView(1, 1, true, null, list).findViewById(R.id.device_item_btn).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("已達註銷載具數量上限", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
		// The refusal leaves both devices on the server.
		assertEquals(2, alice.devices.size());
	}

	@Test
	public void recordsListPaidOrdersOfThePeriodChosen() {
		Activity records = drawerRow(2);
		assertEquals(RecodeActivity.class, records.getClass());
		// With no orders, the empty-list text is shown.
		assertEquals(View.VISIBLE, records.findViewById(R.id.recode_tv_null).getVisibility());

		paid("2", -5, 25);
		// One order covers today, and one ended 70 days ago.
		paid("2", -100, -70);
		records = drawerRow(2);
		ListView list = (ListView) records.findViewById(R.id.recode_list);
		assertEquals(1, list.getAdapter().getCount());
		// The default period lists only the current order, shown as in use.
		assertEquals("使用中", state(list.getAdapter(), 0, list));

		AlertDialog periods = period(records, 1); // 183 days
		assertEquals(3, periods.getListView().getAdapter().getCount());
		// The ended order is within 183 days, so it joins the list as the second row, shown as
		// stopped. waitFor allows for the refresh finishing later.
		assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		assertEquals("停用中", state(list.getAdapter(), 1, list));

		alice.orders.remove(0); // refunded
		// With the current order gone, the 31-day period excludes an order that ended 70 days ago,
		// so the list has nothing to show.
		period(records, 0); // 31 days: none now
		View none = records.findViewById(R.id.recode_tv_null);
		assertTrue(AppHost.waitFor(() -> none.getVisibility() == View.VISIBLE));
		// An empty result leaves the list without an adapter.
		assertNull(list.getAdapter());
	}

	private static AlertDialog period(Activity records, int row) {
		records.findViewById(R.id.recode_btn_order).performClick();
		AlertDialog periods = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the period at the given row of the dialog, then settles so the request can run.
		shadowOf(periods).clickOnItem(row);
		AppHost.settle();
		return periods;
	}

	private static String state(ListAdapter adapter, int row, ListView list) {
		// Builds the row's view and reads its state label.
		return ((TextView) adapter.getView(row, null, list).findViewById(R.id.recode_item_tv_state)).getText().toString();
	}
}
