/*
 * Shows one song record and the commands the user may run on it. load looks the record up by id
 * and turns its four-character flags string into capability booleans. It builds a message from the
 * notice, image or description, hands playback to super.play, and buildCommandList packs the
 * allowed command codes into commandList and the player. User input arrives through handleEvent,
 * dispatch and onShortcut. Download actions first check for duplicates, then record pendingAction
 * and call UiHost.download with this page as listener, so that onMessage(3) can later finish by
 * selecting or queuing the file. Every handler reads currentSong, so load must run first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreFullException;

public class SongPage extends BasePlayer implements ActionListener {

	public UiHost controller;
	public SongItem currentSong = null;
	/**
	 * 1 or 2; picks the "1"/"2" argument passed with link pages and which back/navigation commands
	 * buildCommandList adds.
	 */
	public int sourceType = 1;

	/**
	 * Set just before UiHost.download and read in onMessage(3) to decide whether to select or
	 * queue the song or the video.
	 */
	private byte pendingAction;
	public boolean canPlay = false;
	public boolean canDownload = false;
	public boolean canSetRingtone = false;
	public boolean canBuy = false;
	public boolean hasLink = false;
	/**
	 * Static, so it is shared by every SongPage; set true when a file or queue entry already
	 * exists, which stops onMessage(3) from finishing the pending action.
	 */
	public static boolean duplicateFound = false;
	public static byte MODE_ONE = 1;
	public static byte MODE_TWO = 2;
	public final byte modeNone = 0;
	public final byte modeSingle = 1;
	public final byte modeAll = 2;
	public static boolean loading = false;

	public String[] slots = { "", "",
			"", "" };

	public SongPage(UiHost controller) {
		super(controller);
		this.controller = controller;

		// Starts with empty command lists; the real list is only configured once load calls
		// buildCommandList.
		player.configure(new byte[] {}, new byte[] {});

		send((byte) 44, new byte[]{});
		send((byte) 45, new byte[]{});
		send((byte) 18, new byte[]{});
	}

	public void send(byte code, byte[] data) {
		player.send(code, data);
	}

	// 载入歌曲
	public void load(String id, int type) throws Exception {
		// Clears per-song state before the lookup, so a failed lookup leaves currentSong null and
		// the handlers that check for null return early.
		System.gc();

		this.sourceType = type;

		loading = true;

		currentSong = null;

		currentSong = findSong(id);

		if (currentSong == null) {
			return;
		}

		// Each later block replaces m, so the description wins over the image, and the image wins
		// over the notice; at most one message reaches play.
		Message m = null;

		// 歌曲提示信息
		if (currentSong.notice != null && currentSong.notice.length() != 0) {
			m = new Message();
			m.modal = false;
			m.text = "" + currentSong.notice;
		}

		// 图片
		if ((currentSong.type.equals("1") || currentSong.type.equals("2")
				|| currentSong.type.equals("4") || currentSong.type.equals("6") || currentSong.type
					.equals("7"))
				&& currentSong.imageUrl != null && currentSong.imageUrl.length() != 0) {
			m = new Message();
			m.modal = false;
			m.image = loadImage(currentSong.imageUrl);
		}

		// 歌曲介绍
		if (currentSong.description != null && currentSong.description.length() != 0) {
			m = new Message();
			m.modal = false;
			m.text = "" + currentSong.description;
		}

		canPlay = false;
		canDownload = false;
		canSetRingtone = false;
		canBuy = false;

		hasLink = false;

		// Flags are read by position only when exactly four characters long: play, buy, download,
		// ringtone. For example "1010" sets canPlay and canDownload, leaves canBuy and
		// canSetRingtone false and still allows hasLink; any other length leaves all five false.
		if (currentSong.flags != null && currentSong.flags.length() == 4) {

			if (currentSong.flags.substring(0, 1).equals("1"))
				this.canPlay = true;

			if (currentSong.flags.substring(1, 2).equals("1"))
				this.canBuy = true;

			if (currentSong.flags.substring(2, 3).equals("1"))
				this.canDownload = true;

			if (currentSong.flags.substring(3, 4).equals("1"))
				this.canSetRingtone = true;

			if (currentSong.linkUrl != null
					&& currentSong.linkUrl.length() != 0) {
				hasLink = true;
			}
		}

		// isCaller is true only for a type outside 1, 2, 4, 6 and 7 that has an image URL and
		// canPlay; the image block above loads images only for the types inside that set.
		boolean isCaller = false;
		if (currentSong.type.equals("1") || currentSong.type.equals("2")
				|| currentSong.type.equals("4") || currentSong.type.equals("6")
				|| currentSong.type.equals("7")
				|| currentSong.imageUrl == null
				|| currentSong.imageUrl.length() == 0 || canPlay == false) {

		} else {
			isCaller = true;
		}

		boolean isRing = false;
		if (currentSong.songUrl != null && currentSong.songUrl.length() != 0
				&& canDownload == true) {
			isRing = true;
		}

		// The video command depends on canSetRingtone (the fourth flag), not on canDownload.
		boolean isVideo = false;
		if (currentSong.videoUrl != null && currentSong.videoUrl.length() != 0
				&& canSetRingtone == true) {
			isVideo = true;
		} else {
			isVideo = false;
		}

		prepare(false, null);

		// Prepares with no auth before playing, then passes this page as the listener for player
		// callbacks.
		super.play(currentSong.id, currentSong.description, (byte)1, new byte[] { 1 }, new byte[] {}, m, this, 0);

		send((byte) 18, new byte[]{});

		this.buildCommandList(isCaller, isRing, isVideo, canBuy, hasLink);

	}

	private SongItem findSong(String id) throws Exception {
		return SongRepository.find(id);
	}

	private void openPrimaryLink() {
		if (currentSong.primaryLink == null
				|| currentSong.primaryLink.length() == 0) {
			return;
		}

		// The third argument mirrors sourceType: "1" for 1, "2" for anything else.
		controller.openPage(
				12, new Object[] { this.currentSong.primaryLink, this.currentSong.code, (this.sourceType == 1) ? "1": "2" });
	}

	private void openSecondaryLink() {
		if (currentSong.secondaryLink == null
				|| currentSong.secondaryLink.length() == 0) {
			return;
		}

		controller.openPage(
				12, new Object[] { this.currentSong.secondaryLink, this.currentSong.code, (this.sourceType == 1) ? "1": "2" });
	}

	private void buildCommandList(boolean isCaller, boolean isRing,
			boolean isVideo, boolean canOrder, boolean hasLink) {
		// Any exception is swallowed, leaving the player with the command list it already had.
		try {
			// -1 表示该位置没有命令
			byte[] commandlist = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1,
					-1, -1, -1 };
			int commandCount = 0;

			if (isCaller) {
				commandlist[1] = 36;
			}

			if (isRing) {
				commandlist[2] = 44;
			}

			if (isVideo) {
				commandlist[3] = 45;
			}

			if (canOrder) {
				commandlist[4] = 16;
			}

			if (hasLink) {
				commandlist[5] = 101;
			}

			// Only non-members get slot 6: carrier 0 or -1 gives 89 and carrier 1 gives 98; other
			// carriers leave it empty.
			if (!(Config.membership == 1)
					&& (Config.carrierType == 0 || Config.carrierType == -1)) {
				commandlist[6] = 89;
			} else if (!(Config.membership == 1)
					&& Config.carrierType == 1) {
				commandlist[6] = 98;
			}

			// Carrier 1 and the remaining non-0/-1 carriers produce the same layout. Carrier 0/-1
			// differs only by omitting 100 for sourceType 2. Example: a non-member on carrier 0
			// with sourceType 2, and no song capabilities, gets slots 6, 8, 9 and 10 filled,
			// giving commands {89, 99, 18, 2}.
			if (!(Config.carrierType == 0 || Config.carrierType == -1)) {
				if (Config.carrierType == 1) {
					if (this.sourceType == 1) {
						commandlist[9] = 18;
						commandlist[10] = 2;
					} else if (this.sourceType == 2) {
						commandlist[7] = 100;
						commandlist[8] = 99;
						commandlist[9] = 18;
						commandlist[10] = 2;
					}
				} else {
					if (this.sourceType == 1) {
						commandlist[9] = 18;
						commandlist[10] = 2;
					} else if (this.sourceType == 2) {
						commandlist[7] = 100;
						commandlist[8] = 99;
						commandlist[9] = 18;
						commandlist[10] = 2;
					}
				}
			} else {
				if (this.sourceType == 1) {
					commandlist[9] = 18;
					commandlist[10] = 2;
				} else if (this.sourceType == 2) {
					commandlist[8] = 99;
					commandlist[9] = 18;
					commandlist[10] = 2;
				}
			}

			// Two passes: count the used slots, then copy them in slot order into an array of
			// exactly that size.
			for (int i = 0; i < commandlist.length; i++) {
				if (commandlist[i] != -1) {
					commandCount++;
				}
			}

			byte[] commands = new byte[commandCount];
			// Assigned before filling, but it is the same array reference, so commandList sees the
			// copied values.
			commandList = commands;
			int index = 0;
			for (int j = 0; j < commandlist.length; j++) {
				if (commandlist[j] != -1) {
					commands[index] = commandlist[j];
					index++;
				}
			}

			player.configure(commands, new byte[] {});

			// Re-sends 44, 45 and 18 for whichever of those codes made it into the final list; 18
			// is present whenever sourceType is 1 or 2.
			for (int j = 0; j < commands.length; j++) {
				if (commands[j] == 44) {
					send((byte) 44, new byte[]{});
				} else if (commands[j] == 45) {
					send((byte) 45, new byte[]{});
				} else if (commands[j] == 18)
					send((byte) 18, new byte[]{});
			}

		} catch (Exception e) {

		}
	}

	// 获取图片
	private Image loadImage(String imgUrl) {
		Image image = null;

		InputStream is = null;

		try {
			is = MediaUtils.request(imgUrl, "GET",
					null);
			// Reads the whole response into memory in 1024-byte chunks before decoding. Any
			// failure, including a stream that cannot be opened or bytes that are not an image,
			// returns null, and the stream is closed in finally either way.
			byte[] buffer = new byte[1024];
			int len = -1;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ((len = is.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			baos.flush();
			byte[] b = baos.toByteArray();

			image = Image.createImage(new ByteArrayInputStream(b));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return image;
	}

	public void dispatch(byte action) {
		handleEvent(action, null);
	}

	// 处理命令
	public void handleEvent(int action, Object param){
		// Adds the song to the recent list, then opens the list at the entry whose name equals the
		// image URL; with no match the loop ends with selectedIndex equal to the list size.
		if (action == 36) {
			if(currentSong == null)
				return;

			String url =  currentSong.imageUrl;
			if(url == null || url.trim().length() == 0)
				return;

			try{
				CacheManager cache = CacheManager.getInstance();
				cache.addRecent(currentSong.id, currentSong
						.imageUrl, currentSong.artist, currentSong.title);
				Vector playlist = cache.getRecent();
				int selectedIndex = 0;
				for (; selectedIndex < playlist
						.size(); selectedIndex++) {
					if (((Entry) playlist.elementAt(selectedIndex)).name.equals(currentSong.imageUrl)) {
						break;
					}
				}
				if(selectedIndex > playlist.size()){
					selectedIndex = playlist.size();
				}
				controller.openPage(6, new Object[]{new Integer(selectedIndex), playlist, "在线-最近播放", new Integer(3)});
			}catch(RecordStoreFullException e){
				UiHost.alert("手机存贮空间不足,曲目加入到播放列表失败");
			}

		} else if (action == 32) {
			if(this.currentSong == null){
				return;
			}

			String url = currentSong.songUrl;

			if(url == null || url.trim().length() == 0){
				return;
			}

			// The file name is the text after the last '/', e.g. "music/a/song.mp3" gives
			// "song.mp3"; with no '/', lastIndexOf returns -1 and the whole URL is used.
			String fname = url.substring(url.lastIndexOf('/') + 1);

			if(MediaFileManager.getInstance().fileExists(fname)){
				duplicateFound = true;
				controller.showAlert(
						"此文件已存在", null
				);
				return;
			}

			// pendingAction must be set before download so that the onMessage(3) callback knows
			// what to finish.
			pendingAction = 32;
			duplicateFound = false;
			UiHost.download(this.currentSong.mediaUrl, this.currentSong.id, this);
		} else if (action == 37) { // 加入下载队列

			// Checks the download queue by file name first, then local storage; either hit sets
			// duplicateFound and stops before any download.
			Hashtable tasks = DownloadQueue.getInstance().getTasks();
			Enumeration e = tasks.elements();
			while (e.hasMoreElements()) {
				DownloadTask item = (DownloadTask) e.nextElement();
				if(item.fileName.equals(this.currentSong.songUrl.substring(this.currentSong.songUrl.lastIndexOf('/') + 1))){	//已存在
					duplicateFound = true;
					controller.showAlert(
							"队列中已存在此下载项", null
					);
					return;
				}
			}

			String url = this.currentSong.songUrl;
			String fname = url.substring(url.lastIndexOf('/') + 1);

			if(MediaFileManager.getInstance().fileExists(fname)){
				duplicateFound = true;
				controller.showAlert(
						"此文件已存在", null
				);
				return;
			}

			pendingAction = 37;
			duplicateFound = false;
			UiHost.download(this.currentSong.mediaUrl, this.currentSong.id, this);

		} else if (action == 16) {
			// An empty phone number blocks ordering before any auth preparation happens.
			if(Config.phoneNumber.length() == 0){
				controller.showAlert(
						"没有取到您的手机号，您暂时不能订购彩铃。", null);
				return;
			}
			prepare(true, Config.requireAuth);

			controller.openPage(36, new Object[] { null, this.currentSong.title });
		} else if (action == 47) {
			if(currentSong == null)
				return;

			if(this.currentSong.videoUrl == null || this.currentSong.videoUrl.trim().length() == 0){
				return;
			}

			String vurl = this.currentSong.videoUrl;

			String vfname = vurl.substring(vurl.lastIndexOf('/') + 1);

			// Same duplicate rule as the song download, applied to the video file name and
			// videoMediaUrl.
			if(MediaFileManager.getInstance().fileExists(vfname)){
				duplicateFound = true;
				controller.showAlert(
						"此文件已存在", null
				);
				return;
			}

			pendingAction = 47;
			duplicateFound = false;
			UiHost.download(this.currentSong.videoMediaUrl,
					this.currentSong.id, this);
		} else if (action == 48) { // 视频加入下载队列

			Hashtable tasks = DownloadQueue.getInstance().getTasks();
			Enumeration e = tasks.elements();
			while (e.hasMoreElements()) {
				DownloadTask item = (DownloadTask) e.nextElement();
				if(item.fileName.equals(this.currentSong.videoUrl.substring(this.currentSong.videoUrl.lastIndexOf('/') + 1))){	//已存在
					duplicateFound = true;
					controller.showAlert(
							"队列中已存在此下载项", null
					);
					return;
				}
			}

			String url = this.currentSong.videoUrl;
			String fname = url.substring(url.lastIndexOf('/') + 1);

			if(MediaFileManager.getInstance().fileExists(fname)){
				duplicateFound = true;
				controller.showAlert(
						"此文件已存在", null
				);
				return;
			}

			pendingAction = 48;
			duplicateFound = false;
			UiHost.download(
					this.currentSong.videoMediaUrl,
					this.currentSong.id, this);
		} else if (action == 35) {

			if (param != null && param instanceof Message) {
				if (((Message) param).text
						.startsWith("")) {
					this.openPrimaryLink();
				} else if (((Message) param).text
						.startsWith("")) {
					this.openSecondaryLink();
				}
			}

		} else if (action == 3) {
			prepare(false, null);
		} else if (action == 89) {
			controller.navigate(98);
		} else if (action == 98) {
			controller.openPage(
					7, new Object[] { this });
		} else if (action == 99) {
			controller.back();
		} else if (action == 100) {
			controller.navigate(18);
		} else if (action == 101) {
			controller.showLink("", currentSong.linkUrl	,
					0, null);
		} else {
			controller.handleAction(action, this);
		}
	}

	public void queueSong() {

		DownloadQueue queue = DownloadQueue.getInstance();
		Hashtable tasks = queue.getTasks();

		DownloadTask task = new DownloadTask();
		task.songId = this.currentSong.id;
		task.fileName = this.currentSong.songUrl.substring(this.currentSong.songUrl.lastIndexOf('/') + 1);
		task.url = this.currentSong.songUrl;
		task.sourceUrl = this.currentSong.sourceUrl;
		// Key and index are both computed from the size before put, so they match: with two tasks
		// queued, the new task gets "3".
		task.index = "" + (tasks.size() + 1);
		task.quality = this.currentSong.quality;
		task.title = this.currentSong.title;
		task.owner = this.currentSong.code;

		tasks.put("" + (tasks.size() + 1), task);

		queue.add(task);
		queue.getTasks();

		controller.navigate(14);
	}

	public void queueVideo() {
		DownloadQueue queue = DownloadQueue.getInstance();
		Hashtable tasks = queue.getTasks();
		DownloadTask task = new DownloadTask();
		task.songId = this.currentSong.id;
		task.fileName = this.currentSong.videoUrl.substring(this.currentSong.videoUrl.lastIndexOf('/') + 1);
		task.url = this.currentSong.videoUrl;
		task.sourceUrl = this.currentSong.altSourceUrl;
		task.index = "" + (tasks.size() + 1);
		task.quality = this.currentSong.quality;
		task.title = this.currentSong.title;
		task.owner = this.currentSong.code;

		tasks.put("" + (tasks.size() + 1), task);

		queue.add(task);
		queue.getTasks();

		controller.navigate(14);
	}

	public void selectSong() {
		if(currentSong == null)
			return;

		String url = currentSong.songUrl;
		if(url == null || url.trim().length() == 0){
			return;
		}

		// Replaces the song's notice with the file name, and stages pendingUrl and pendingSource
		// for the page opened with the song.
		currentSong.notice = currentSong.songUrl.substring(currentSong.songUrl.lastIndexOf('/') + 1);
		currentSong.pendingUrl = url;
		currentSong.pendingSource = currentSong.sourceUrl;
		controller.openPage(2,
				new Object[] { this.currentSong, "1" });
	}

	public void selectVideo() {
		if(currentSong == null)
			return;

		String vurl = currentSong.videoUrl;
		if(vurl == null || vurl.trim().length() == 0){
			return;
		}

		currentSong.notice = currentSong.videoUrl.substring(currentSong.videoUrl.lastIndexOf('/') + 1);
		currentSong.pendingUrl = vurl;
		// The video uses altSourceUrl where the song uses sourceUrl; otherwise this mirrors
		// selectSong.
		currentSong.pendingSource = currentSong.altSourceUrl;
		controller.openPage(2,
				new Object[] { this.currentSong, "1" });
	}

	// 处理回调消息
	public void onMessage(byte code) {
		// Finishes whichever download action was recorded, unless the last check flagged a
		// duplicate; pendingAction is not cleared here.
		if (code == 3) {
			if(!duplicateFound){
				if(pendingAction == 32){
					selectSong();
				}else if(pendingAction == 37){
					queueSong();
				}else if(pendingAction == 47){
					selectVideo();
				}else if(pendingAction == 48){
					queueVideo();
				}
			}
		} else if(code == 64){
			controller.openPage(
					41, new Object[]{this.currentSong.title});
		} else if (code == 29) {
        	try{
        		UiHost.openUrl(Config.orderUrl, Config.orderParams);
        		controller.showAlert("您已经递交升级俱乐部高级会员申请,开通成功后我们会以短信的方式发送通知,敬请留意!\n"
        				+ "收到会员开通短信后,请重新运行\"音乐随身听\".", null);
        		// Reached only if openUrl and showAlert do not throw; marking membership here
        		// drops the non-member command in slot 6 the next time buildCommandList runs.
        		Config.membership = 1;
        	}catch(Exception e){
        		
        	}
		}
	}

	public void onShortcut(int code) {
		// Shortcuts are gated by the flags from the last load, so a song whose flags string was
		// not four characters ignores all three.
		if (code == 1 && canPlay) { // 播放
			this.handleEvent(36, null);
		} else if (code == 2 && canDownload) { // 下载
			this.handleEvent(32, null);
		} else if (code == 3 && canBuy) { // 订购
			this.handleEvent(16, null);
		}
	}

}
