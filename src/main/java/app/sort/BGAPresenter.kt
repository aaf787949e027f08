package app.sort

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import app.bga.BgaInteractor
import app.controller.MainController
import app.device.ListItem
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL
import java.util.Locale

class BGAPresenter
{
	// Results are written into the caller's Ref holders. Items are only appended, never cleared
	// here.
	private class PerformCallCoroutine(
		private val presenter: BGAPresenter,
		private val params: HashMap<String, Any>?,
		private val command: String,
		private val screenshot: Ref.ObjectRef<Bitmap?>,
		private val screenshotValid: Ref.BooleanRef,
		private val result: Ref.IntRef,
		private val timeout: Int,
		private val memUsage: Ref.ObjectRef<Int?>,
		private val cpuUsage: Ref.ObjectRef<Int?>,
		private val osUser: Ref.ObjectRef<String?>,
		private val osBooted: Ref.ObjectRef<String?>,
		private val osName: Ref.ObjectRef<String?>,
		private val newerOs: Ref.BooleanRef,
		private val cpuName: Ref.ObjectRef<String?>,
		private val activityText: Ref.ObjectRef<String?>,
		private val activityDetail: Ref.ObjectRef<String?>,
		private val adapterIps: Ref.ObjectRef<String?>,
		private val volumes: Ref.ObjectRef<HashMap<String, JSONObject?>?>,
		private val items: ArrayList<ListItem>
	)
	{
		suspend operator fun invoke()
		{
			// When the presenter is busy and no params are given, the flag is cleared and the call
			// waits 3.5 seconds before running the command.
			if (presenter.isBusy)
			{
				if (params === null || params.size == 0)
				{
					presenter.isBusy = false

					delay(3500)
				}
			}
			if (command == "/screen.png")
			{
				var path = ""

				val sessionInfo = presenter.sessionInfo

				// Entry 0 is the base URL and entry 1 the cookie. With fewer than two entries
				// nothing is fetched and the screenshot holders stay as they were.
				if (sessionInfo.size >= 2)
				{
					path = sessionInfo[0]

					// Trailing separators are stripped so the appended path starts with exactly
					// one '/'.
					while (path.endsWith("/") || path.endsWith("\\"))
						path = path.substring(0, path.length - 1)
				}

				if (path.isNotEmpty())
				{
					path += "/screen.png?zoom=100&ts=" + System.currentTimeMillis()

					val connection = URL(path).openConnection()

					connection.setRequestProperty("Cookie", sessionInfo[1])

					screenshot.element = BitmapFactory.decodeStream(connection.getInputStream())

					val bitmap = screenshot.element

					if (bitmap !== null)
					{
						screenshotValid.element = true

						val screenshotMask = bitmap.getPixel(0, 0)

						// Sampling step grows with image size, never below 3 pixels: 1920x1080
						// gives (3000 / 1000) = 3, 3840x2160 gives 6. Row 0 and column 0 are not
						// sampled beyond the reference pixel.
						val rate = max(3, (bitmap.width + bitmap.height) / 1000)

						// The screenshot stays valid only while every sampled pixel equals the top-left one
						var y = rate
						while (y < bitmap.height && screenshotValid.element)
						{
							var x = rate
							while (x < bitmap.width && screenshotValid.element)
							{
								screenshotValid.element = bitmap.getPixel(x, y) == screenshotMask
								x += rate
							}
							y += rate
						}
					}
				}
			}
			else
			{
				val bgaInteractor = BgaInteractor()
				val noAuto = (command == "process" || command == "svcinfo" || command == "reboot" || command == "shutdown"
					|| command == "/screen.png")

				// Zero means success. Any other code skips all parsing and leaves the output
				// holders unchanged.
				result.element = bgaInteractor.invokeBga(presenter.hostId, command, params, timeout, !noAuto)

				if (result.element == 0)
				{
					var jsonArray: JSONArray? = null

					if (command == "services")
						jsonArray = bgaInteractor.result?.getJSONArray("services")
					else if (command == "processes")
						jsonArray = bgaInteractor.result?.getJSONArray("processes")
					else if (command == "/perfview.json")
					{
						val time = System.currentTimeMillis()
						memUsage.element = bgaInteractor.response.getInt("Mem")
						cpuUsage.element = bgaInteractor.response.getInt("Cpu")
					}
					else if (command == "/api/dashboard/sysinfo.json")
					{
						osUser.element = bgaInteractor.result?.getString("os_user")

						val os = bgaInteractor.result?.getJSONObject("os")

						osBooted.element = os?.getString("booted")

						val osVer = os?.getString("ver")
						val osBuild = os?.getString("build")

						// Nullable parts concatenate as the text "null", so a missing "os" object
						// reads "null null.null".
						osName.element = os?.getString("name") + " " + osVer + "." + osBuild

						// Any null host, missing field or non-numeric part lands in the catch and
						// leaves newerOs untouched.
						try
						{
							if (presenter.fragment?.host?.getHostVersion(2)!! >= 13672)
							{
								// Major version is the text before the later of ',' and '.', so
								// "10.0" gives "10". With neither present the index is -1,
								// substring throws, and newerOs keeps its prior value.
								val itemValue = osVer!!.substring(0, max(osVer.indexOf(','), osVer.indexOf('.')))

								val majorVersion = Integer.parseInt(itemValue)
								val minorVersion = Integer.parseInt(osBuild!!)

								// True when major is above 10, or major is 10 with build 17763 or
								// more: 10 with build 19045 gives true, 10 with build 17134 gives
								// false.
								newerOs.element = !((majorVersion < 10) || (majorVersion == 10) && (minorVersion < 17763))
							}
						}
						catch (_: Exception)
						{
						}

						val cpu = bgaInteractor.result?.getJSONObject("cpu")

						cpuName.element = cpu?.getString("name") + " " + cpu?.getString("clock") + "MHz"
					}
					else if (command == "/api/user/activity.json")
					{
						val lastInput = bgaInteractor.result?.getString("lastInput")
						var activity = bgaInteractor.result?.getString("userActiveMeasurement")

						val localizationHandler = MainController.instance.localizationHandler

						if (!TextUtils.isEmpty(lastInput) && !TextUtils.isEmpty(activity))
						{
							if (!lastInput.equals("busy", true) && !activity.equals("busy", true))
							{
								activity = when
								{
									activity.equals("mins", true)  -> localizationHandler.getMessage(57)
									activity.equals("hours", true) -> localizationHandler.getMessage(354)
									activity.equals("days", true)  -> localizationHandler.getMessage(165)
									activity.equals("min", true)   -> localizationHandler.getMessage(31)
									activity.equals("hour", true)  -> localizationHandler.getMessage(502)
									activity.equals("day", true)   -> localizationHandler.getMessage(553)
									else                           -> activity
								}

								activityText.element = localizationHandler.getMessage(95) + "  |  " + lastInput + " " + activity?.lowercase(Locale.getDefault())
								activityDetail.element = localizationHandler.getMessage(239)
							}
						}

						// Fallback when no text was built here, for example when either value is
						// "busy" or empty. A detail already holding text selects the 287/341 pair,
						// otherwise 95/239.
						if (activityText.element === null)
						{
							if (!TextUtils.isEmpty(activityDetail.element))
							{
								activityText.element = localizationHandler.getMessage(287)
								activityDetail.element = localizationHandler.getMessage(341)
							}
							else
							{
								activityText.element = localizationHandler.getMessage(95)
								activityDetail.element = localizationHandler.getMessage(239)
							}
						}
					}
					else if (command == "/api/perfinfo/netadapters.json")
					{
						val adapters = bgaInteractor.result?.getJSONArray("adapters")

						if (adapters !== null)
						{
							adapterIps.element = ""

							for (i in 0 until adapters.length())
							{
								val adapter = adapters.getJSONObject(i)
								val adapterData = adapter?.getString("ipaddr")

								if (adapterData !== null && !adapterData.startsWith("127."))
								{
									if (adapterIps.element!!.isNotEmpty())
										adapterIps.element += ", "

									adapterIps.element += adapterData
								}
							}
						}
					}
					else if (command == "/api/perfinfo/drvinfo.json")
					{
						val volumes = bgaInteractor.result?.getJSONObject("volumes")
						val drives = volumes?.getJSONArray("data")

						if (drives !== null)
						{
							// A fresh map replaces any earlier one. Keys are the mount plus the
							// drive name in parentheses. Drives with no mounts are skipped, and a
							// repeated key keeps the later drive.
							this.volumes.element = HashMap()
							for (j in 0 until drives.length())
							{
								val drive = drives.getJSONObject(j)
								val driveMounts = drive.getString("mounts")

								if (driveMounts != null && driveMounts.isNotEmpty())
								{
									val driveName = drive.getString("name")

									var mountName = driveMounts

									if (!TextUtils.isEmpty(driveName))
										mountName += " ($driveName)"

									this.volumes.element!![mountName] = drive
								}
							}
						}
					}
					else if (command == "/api/perfinfo/apps.json")
					{
						val applications = bgaInteractor.result?.getJSONObject("applications")

						if (applications !== null)
							jsonArray = applications.getJSONArray("data")
					}

					if (jsonArray !== null)
					{
						for (i in 0 until jsonArray.length())
						{
							val jsonObject = jsonArray.getJSONObject(i)
							if (command == "services")
							{
								val name = jsonObject.getString("name")
								val type = ListItem.typeUnknown
								val desc = jsonObject.getString("display")
								val age = jsonObject.getString("status")
								val size = jsonObject.getString("start")

								items.add(ListItem(name, type, desc, age, size))
							}
							else if (command == "processes")
							{
								var desc = jsonObject.getString("desc")
								val name = jsonObject.getString("name")
								val id = jsonObject.getLong("id")
								val type = ListItem.typeFile
								var age: String
								var size: String

								// An empty description falls back to the process name.
								if (desc === null || desc.isEmpty())
									desc = name

								val time = jsonObject.getInt("cpup")

								age = time.toString()

								val mem = jsonObject.getLong("memory")

								size = mem.toString()

								// CPU and memory values go into the age and size slots as decimal
								// text.
								items.add(ListItem(id, type, desc, age, size))
							}
							else if (command == "/api/perfinfo/apps.json")
							{
								val id = jsonObject.getString("name")
								val type = ListItem.typeDirectory
								var desc = jsonObject.getString("name")
								val age = jsonObject.getString("version")
								var size = jsonObject.getString("size")
								val date = jsonObject.getString("date")
								items.add(ListItem(id, type, desc, age, size, date))
							}
						}
					}
				}
			}
		}
	}

	private object FirstKeySelector : (ListItem) -> Comparable<*>
	{
		override fun invoke(it: ListItem): Comparable<*>
		{
			return it.sizeBytes
		}
	}

	private object SecondKeySelector : (ListItem) -> Comparable<*>
	{
		override fun invoke(it: ListItem): Comparable<*>
		{
			return it.name
		}
	}

	// Negating the count sorts larger counts first.
	private object NegatedKeySelector : (ListItem) -> Comparable<*>
	{
		override fun invoke(it: ListItem): Comparable<*>
		{
			return -it.count
		}
	}

	private object ThirdKeySelector : (ListItem) -> Comparable<*>
	{
		override fun invoke(it: ListItem): Comparable<*>
		{
			return it.name
		}
	}

	private object FourthKeySelector : (ListItem) -> Comparable<*>
	{
		override fun invoke(it: ListItem): Comparable<*>
		{
			return it.count
		}
	}

	private object FifthKeySelector : (ListItem) -> Comparable<*>
	{
		override fun invoke(it: ListItem): Comparable<*>
		{
			return it.name
		}
	}

	// Negating the size sorts larger items first.
	private object NegatedSixthKeySelector : (ListItem) -> Comparable<*>
	{
		override fun invoke(it: ListItem): Comparable<*>
		{
			return -it.sizeBytes
		}
	}

	private object SeventhKeySelector : (ListItem) -> Comparable<*>
	{
		override fun invoke(it: ListItem): Comparable<*>
		{
			return it.name
		}
	}

	private class FirstComparator : Comparator<ListItem>
	{
		override fun compare(o1: ListItem, o2: ListItem): Int
		{
			return compareValues(o1.name, o2.name)
		}
	}

	private class SecondComparator : Comparator<ListItem>
	{
		override fun compare(o1: ListItem, o2: ListItem): Int
		{
			return compareValues(o1.name, o2.name)
		}
	}

	private class ThirdComparator : Comparator<ListItem>
	{
		override fun compare(o1: ListItem, o2: ListItem): Int
		{
			return compareValues(o1.name, o2.name)
		}
	}
}
