/**
 * Background thread that posts a status message with the flag set to true, then calls
 * startDownload with the URL and an empty string; any exception shows an error message instead.
 */
final class AudioFetchTask extends Thread {

	private YTDownloader downloader;

	private final String url;

	AudioFetchTask(YTDownloader downloader, String url) {
		this.downloader = downloader;
		this.url = url;
	}

	public final void run() {
		try {
			YTDownloader.setStatus(this.downloader, "Загрузка может занять несколько минут.", true);

			this.downloader.startDownload(this.url, "");
		} catch (Exception e) {
			YTDownloader.showError(this.downloader, "Не удалось получить аудио. Пожалуйста повторите попытку позже.");
		}
	}
}
