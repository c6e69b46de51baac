package com.dramero;
import android.content.Context;
import com.dramero.db.UserDao;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatSDK extends Thread
{
	/**
	 * These static maps are shared by all instances and are keyed by username or group id. The
	 * sync methods below keep them in step with the database tables.
	 */
	static Map<String, Department> departmentMap;

	static Map<String, User> name2UserX;

	static Map<String, User> name2FriendX;

	static Map<String, User> name2Blacks;
	static Map<String, Group> name2Groups;
	static UpdateTime updateTime;
	private Context m_context;
	
	public boolean blackList(String lastTime)
	{
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("lastTime", lastTime));
		HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/getBlackList.action", list, false, false);

		if (state.getState())
		{
			try
			{
				UserDao userDao = new UserDao(Instance().getContext());

				UpdateTime updateTime = Instance().getUpdateTime();

				JSONArray jsonArray = state.jsonObject.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++)
				{
					User user = new User();
					user.setUsername(jsonArray.getJSONObject(i).getString("mobile"));
					user.setNick(jsonArray.getJSONObject(i).getString("name"));
					String headUrl = jsonArray.getJSONObject(i).getString("headUrl");
					if (!StringUtils.isEmpty(headUrl) && !headUrl.equals("null"))
					{
						if (headUrl.contains("http://"))
						{
							user.avatar = headUrl;
						}
						else
						{
							user.avatar = "http://" + Instance().getServerIp() + ":55555/" + headUrl;
						}
					}
					else
					{
						user.avatar = "";
					}

					String modificationDate = jsonArray.getJSONObject(i).getString("modificationDate");
					String isValid = jsonArray.getJSONObject(i).getString("isValid");

					// Timestamps are compared as strings, so the watermark only advances correctly
					// if the server sends them in one fixed-width, sortable format. The watermark
					// only moves forward, so the next request asks only for rows changed after the
					// newest one seen here.
					if (!StringUtils.isEmpty(modificationDate) && modificationDate.compareTo(updateTime.getBlackLastTime()) > 0)
					{
						updateTime.setBlackLastTime(modificationDate);
					}

					// Only an isValid of exactly "1" keeps the entry. Any other value, including
					// an empty one, removes it from both the in-memory map and the database, so
					// this is how the server reports deletions in an incremental sync.
					if (!StringUtils.isEmpty(isValid) && isValid.equals("1"))
					{
						name2Blacks.put(user.getUsername(), user);
						userDao.saveBlack(user);
					}
					else
					{
						name2Blacks.remove(user.getUsername());
						userDao.deleteBlack(user.getUsername());
					}
				}

				// The advanced watermark is persisted once, after every row has been applied. If
				// any row throws, the catch returns false before this line, so the stored time
				// stays put and the next sync fetches the same rows again.
				userDao.replaceUpdateTime(updateTime);
			}
			catch (Exception e)
			{
				return false;
			}
		}
		else
		{
			return false;
		}
		return true;
	}

	
	/**
	 * Success here only reflects the request state. Neither the in-memory blacklist nor the
	 * database is changed; a later blackList sync picks up the change.
	 */
	public boolean addBlackList(String username)
	{
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("username", username));
		HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/addBlackList.action", list, false, false);

		if (state.getState())
		{

		}
		else
		{
			return false;
		}

		return true;
	}

	public boolean deleteBlackList(String username)
	{
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("username", username));
		HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/deleteBlackList.action", list, false, false);

		if (state.getState())
		{

		}
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * The method is static synchronized, so it shares the class lock with friendList and
	 * asyncMyDeviceMessage. Two syncs never run at the same time against the shared maps and the
	 * update time.
	 */
	public static synchronized boolean friendList2C(String lastTime)
	{
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("lastTime", lastTime));
		HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/friendListExt2C.action", list, false, false);
		if (state.getState())
		{
			try
			{
				UserDao userDao = new UserDao(Instance().getContext());

				UpdateTime updateTime = Instance().getUpdateTime();

				JSONArray jsonArray = state.jsonObject.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++)
				{
					User user = new User();
					user.setUsername(jsonArray.getJSONObject(i).getString("mobile"));
					user.setNick(jsonArray.getJSONObject(i).getString("name"));
					String headUrl = jsonArray.getJSONObject(i).getString("headUrl");
					if (!StringUtils.isEmpty(headUrl) && !headUrl.equals("null"))
					{
						if (headUrl.contains("http://"))
						{
							user.avatar = headUrl;
						}
						else
						{
							user.avatar = "http://" + Instance().getServerIp() + ":55555/" + headUrl;
						}
					}
					else
					{
						user.avatar = "";
					}

					String bgUrl = jsonArray.getJSONObject(i).getString("bgUrl");
					if (StringUtils.isEmpty(bgUrl))
					{
						user.bgUrl = "";
					}
					else
					{
						if (bgUrl.contains("http://"))
						{
							user.bgUrl = bgUrl;
						}
						else
						{
							user.bgUrl = "http://" + Instance().getServerIp() + ":55555/" + bgUrl;
						}
					}

					user.sex = jsonArray.getJSONObject(i).getString("sex");
					user.sign = jsonArray.getJSONObject(i).getString("signature");
					user.emailUrl = jsonArray.getJSONObject(i).getString("email");
					user.countryId = jsonArray.getJSONObject(i).getString("countryId");
					user.provinceId = jsonArray.getJSONObject(i).getString("provinceId");
					user.cityId = jsonArray.getJSONObject(i).getString("cityId");
					user.departId = jsonArray.getJSONObject(i).getString("orgId");
					user.cId = jsonArray.getJSONObject(i).getString("cid");
					user.public_emailUrl = jsonArray.getJSONObject(i).getString("pubEmail");
					user.tel = jsonArray.getJSONObject(i).getString("tel");
					// A missing or non-numeric orderNO falls back to 0 instead of aborting the
					// whole sync. Every other field uses getString, so a missing key there fails
					// the entire batch.
					try
					{
						user.orderNO = jsonArray.getJSONObject(i).getInt("orderNO");
					}
					catch (Throwable e)
					{
						user.orderNO = 0;
					}

					String modificationDate = jsonArray.getJSONObject(i).getString("modificationDate");
					String isValid = jsonArray.getJSONObject(i).getString("isValid");

					if (!StringUtils.isEmpty(modificationDate) && modificationDate.compareTo(updateTime.getFriendLastTime()) > 0)
					{
						updateTime.setFriendLastTime(modificationDate);
					}

					if (!StringUtils.isEmpty(isValid) && isValid.equals("1"))
					{
						// The server row carries no presence information. The online status is
						// copied from the cached entry so that refreshing the friend list does not
						// reset it.
						User currenUser = name2FriendX.get(user.getUsername());
						if (currenUser != null)
						{
							user.onlineStatus = currenUser.onlineStatus;
						}

						name2FriendX.put(user.getUsername(), user);
						userDao.saveFriend(user);
					}
					else
					{
						name2FriendX.remove(user.getUsername());
						userDao.deleteFriend(user.getUsername());
					}

				}
				userDao.replaceUpdateTime(updateTime);
			}
			catch (Throwable e)
			{
				return false;
			}
		}
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * This has the same flow as friendList2C, but it fills name2UserX through the contact tables
	 * and advances the user watermark instead of the friend watermark.
	 */
	public static synchronized boolean friendList(String lastTime)
	{
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("lastTime", lastTime));
		HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/friendListExt.action", list, false, false);

		if (state.getState())
		{
			try
			{
				UserDao userDao = new UserDao(Instance().getContext());

				UpdateTime updateTime = Instance().getUpdateTime();

				JSONArray jsonArray = state.jsonObject.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++)
				{
					User user = new User();
					user.setUsername(jsonArray.getJSONObject(i).getString("mobile"));
					user.setNick(jsonArray.getJSONObject(i).getString("name"));
					String headUrl = jsonArray.getJSONObject(i).getString("headUrl");
					if (!StringUtils.isEmpty(headUrl) && !headUrl.equals("null"))
					{
						if (headUrl.contains("http://"))
						{
							user.avatar = headUrl;
						}
						else
						{
							user.avatar = "http://" + Instance().getServerIp() + ":55555/" + headUrl;
						}
					}
					else
					{
						user.avatar = "";
					}

					String bgUrl = jsonArray.getJSONObject(i).getString("bgUrl");
					if (StringUtils.isEmpty(bgUrl))
					{
						user.bgUrl = "";
					}
					else
					{
						if (bgUrl.contains("http://"))
						{
							user.bgUrl = bgUrl;
						}
						else
						{
							user.bgUrl = "http://" + Instance().getServerIp() + ":55555/" + bgUrl;
						}
					}

					user.sex = jsonArray.getJSONObject(i).getString("sex");
					user.sign = jsonArray.getJSONObject(i).getString("signature");
					user.emailUrl = jsonArray.getJSONObject(i).getString("email");
					user.countryId = jsonArray.getJSONObject(i).getString("countryId");
					user.provinceId = jsonArray.getJSONObject(i).getString("provinceId");
					user.cityId = jsonArray.getJSONObject(i).getString("cityId");
					user.departId = jsonArray.getJSONObject(i).getString("orgId");
					user.cId = jsonArray.getJSONObject(i).getString("cid");
					user.public_emailUrl = jsonArray.getJSONObject(i).getString("pubEmail");
					user.tel = jsonArray.getJSONObject(i).getString("tel");
					try
					{
						user.orderNO = jsonArray.getJSONObject(i).getInt("orderNO");
					}
					catch (Throwable e)
					{
						user.orderNO = 0;
					}

					String modificationDate = jsonArray.getJSONObject(i).getString("modificationDate");
					String isValid = jsonArray.getJSONObject(i).getString("isValid");

					if (!StringUtils.isEmpty(modificationDate) && modificationDate.compareTo(updateTime.getUserLastTime()) > 0)
					{
						updateTime.setUserLastTime(modificationDate);
					}

					if (!StringUtils.isEmpty(isValid) && isValid.equals("1"))
					{
						User currenUser = name2UserX.get(user.getUsername());
						if (currenUser != null)
						{
							user.onlineStatus = currenUser.onlineStatus;
						}

						name2UserX.put(user.getUsername(), user);
						userDao.saveContact(user);
					}
					else
					{
						name2UserX.remove(user.getUsername());
						userDao.deleteContact(user.getUsername());
					}

				}
				userDao.replaceUpdateTime(updateTime);
			}
			catch (Throwable e)
			{
				return false;
			}
		}
		else
		{
			return false;
		}
		return true;
	}

	
	/**
	 * The lastTime value is read inside the class lock, so two callers cannot fetch the same
	 * window twice. Each message is delivered to the callback before the watermark moves past its
	 * time.
	 */
	public static boolean asyncMyDeviceMessage()
	{
		synchronized (ChatSDK.class)
		{
			UserDao userDao = new UserDao(Instance().getContext());

			UpdateTime updateTime = Instance().getUpdateTime();

			String lastTime = updateTime.getMyDeviceMessageLastTime();

			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("lastTime", lastTime));
			list.add(new BasicNameValuePair("RESOURCE", "chat"));
			HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/chatmessage/asyncAllMyDeviceChatMessage", list, false);
			if (state.getState())
			{
				try
				{
					JSONArray jsonArray = state.jsonObject.getJSONArray("obj");
					for (int i = 0; i < jsonArray.length(); i++)
					{
						String fromId = jsonArray.getJSONObject(i).getString("fromId");
						String fromResource = jsonArray.getJSONObject(i).getString("fromResource");
						String content = jsonArray.getJSONObject(i).getString("content");
						String time = jsonArray.getJSONObject(i).getString("time");

						// A failure in the callback, or while parsing a later message, returns
						// false without saving the watermark. Messages already delivered in this
						// batch can then be delivered again on the next call.
						Instance().callbackReceiveMessageFromOtherResource("", fromId, fromResource, content);

						if (!StringUtils.isEmpty(time) && time.compareTo(updateTime.getMyDeviceMessageLastTime()) > 0)
						{
							updateTime.setMyDeviceMessageLastTime(time);
						}
					}

					userDao.replaceUpdateTime(updateTime);
				}
				catch (Throwable e)
				{
					return false;
				}
			}
			else
			{
				return false;
			}

			return true;
		}
	}

	/**
	 * This method is synchronized on the instance, not the class, so it does not exclude the
	 * static sync methods. The flag value also triggers a full pass over every cached group once
	 * the incremental rows have been applied.
	 */
	public synchronized boolean groupList(String lastTime, boolean flag)
	{
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("lastTime", lastTime));
		HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/groupListV2Ext.action", list, false, false);

		if (state.getState())
		{
			UserDao userDao = new UserDao(Instance().getContext());
			UpdateTime updateTime = Instance().getUpdateTime();
			try
			{
				JSONArray jsonArray = state.jsonObject.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject jsonObject = jsonArray.getJSONObject(i);

					String groupId = jsonObject.getString("groupId");

					// Memory is checked before the database, and a new Group is created only when
					// neither has it. Groups that are already cached skip the reload and only get
					// their name, picture and role refreshed.
					Group group = name2Groups.get(groupId);

					if (group == null)
					{
						group = userDao.getGroup(groupId);

						if (null == group)
						{
							group = new Group();
						}

						group.setGroupId(groupId);

						group.setGroupName(jsonObject.getString("groupName"));

						String groupPicUrl = jsonObject.getString("groupPicUrl");
						if (!StringUtils.isEmpty(groupPicUrl) && !groupPicUrl.equals("null"))
						{
							if (!groupPicUrl.contains("http://"))
							{
								groupPicUrl = "http://" + Instance().getServerIp() + ":55555/" + groupPicUrl;
							}
						}
						else
						{
							groupPicUrl = "";
						}

						group.setGroupPicUrl(groupPicUrl);

						String myRole = jsonObject.getString("myRole");
						// The role code "10" sets the owner flag and "20" sets the admin flag.
						// Other codes change neither flag.
						if (myRole.equals("10"))
						{
							group.setIsOwner(true);
						}
						else if (myRole.equals("20"))
						{
							group.setIsAdmin(true);
						}

						String isValid = jsonObject.getString("isValid");

						if (!StringUtils.isEmpty(isValid) && isValid.equals("1"))
						{
							name2Groups.put(group.getGroupId(), group);
						}
						else
						{
							// An invalid group is removed from the cache, the database and the
							// conversation list. Then the group is left and the loop skips its
							// member list with continue.
							name2Groups.remove(group.getGroupId());
							userDao.deleteGroup(group.getGroupId());
							Instance().deleteConversation(group.getGroupId(), ChatType.GroupChat, true);
							leaveGroup(group.getGroupId(), "");
							continue;
						}
					}
					else
					{
						String _groupName = jsonObject.getString("groupName");
						String _groupPicUrl = jsonObject.getString("groupPicUrl");
						if (!StringUtils.isEmpty(_groupPicUrl) && !_groupPicUrl.equals("null"))
						{
							if (!_groupPicUrl.contains("http://"))
							{
								_groupPicUrl = "http://" + Instance().getServerIp() + ":55555/" + _groupPicUrl;
							}
						}
						else
						{
							_groupPicUrl = "";
						}

						String isValid = jsonObject.getString("isValid");
						String myRole = jsonObject.getString("myRole");

						if (!StringUtils.isEmpty(isValid) && isValid.equals("1"))
						{
							group.setGroupId(groupId);
							group.setGroupName(_groupName);
							group.setGroupPicUrl(_groupPicUrl);

							if (myRole.equals("10"))
							{
								group.setIsOwner(true);
							}
							else if (myRole.equals("20"))
							{
								group.setIsAdmin(true);
							}
						}
						else
						{
							name2Groups.remove(group.getGroupId());
							userDao.deleteGroup(group.getGroupId());
							Instance().deleteConversation(group.getGroupId(), ChatType.GroupChat, true);
							leaveGroup(group.getGroupId(), "");
							continue;
						}
					}

					JSONArray jsonArray2 = jsonObject.getJSONArray("members");
					for (int j = 0; j < jsonArray2.length(); j++)
					{
						JSONObject jsonObject2 = jsonArray2.getJSONObject(j);
						User user = new User();
						user.setCId(jsonObject2.getString("cid"));
						user.setDepartId(jsonObject2.getString("orgId"));
						user.setUsername(jsonObject2.getString("userId"));
						user.setNick(jsonObject2.getString("userName"));
						String headUrl = jsonObject2.getString("headUrl");
						if (StringUtils.isEmpty(headUrl))
						{
							user.avatar = "";
						}
						else
						{
							if (headUrl.contains("http://"))
							{
								user.avatar = headUrl;
							}
							else
							{
								user.avatar = "http://" + Instance().getServerIp() + ":55555/" + headUrl;
							}
						}

						user.setCountryId(jsonObject2.getString("countryId"));
						user.setProvinceId(jsonObject2.getString("provinceId"));
						user.setCityId(jsonObject2.getString("cityId"));

						String bgUrl = jsonObject2.getString("bgUrl");
						if (StringUtils.isEmpty(bgUrl))
						{
							user.bgUrl = "";
						}
						else
						{
							if (bgUrl.contains("http://"))
							{
								user.bgUrl = bgUrl;
							}
							else
							{
								user.bgUrl = "http://" + Instance().getServerIp() + ":55555/" + bgUrl;
							}
						}

						user.setGroupRole(jsonObject2.getString("role"));
						user.setGroupCreateTime(jsonObject2.getString("creationDate0"));

						// A member is kept only when both isValid0 and isValid are "1". Either
						// flag failing removes the member from the group and from the stored
						// member table.
						if (!StringUtils.isEmpty(jsonObject2.getString("isValid0")) && jsonObject2.getString("isValid0").equals("1") && !StringUtils.isEmpty(jsonObject2.getString("isValid")) && jsonObject2.getString("isValid").equals("1"))
						{
							group.addMember(user);
						}
						else
						{
							group.deleteMember(user);
							userDao.deleteGroupMember(group.getGroupId(), user.getUsername());
						}

						String modificationDate = jsonObject2.getString("modificationDate0");
						// The group watermark takes the newest time from both the member rows
						// (modificationDate0) and the group row (updateTime). A change on either
						// side is then covered by the next request.
						if (!StringUtils.isEmpty(modificationDate) && modificationDate.compareTo(updateTime.getGroupLastTime()) > 0)
						{
							updateTime.setGroupLastTime(modificationDate);
						}
					}

					String _modificationDate = jsonObject.getString("updateTime");

					if (!StringUtils.isEmpty(_modificationDate) && _modificationDate.compareTo(updateTime.getGroupLastTime()) > 0)
					{
						updateTime.setGroupLastTime(_modificationDate);
					}

					// When the current user is no longer among the members, the group is dropped
					// from the cache and left. If other members remain, only the user's own row is
					// deleted. If the member map is empty, the whole group row is deleted.
					if (!group.getMembersMap().containsKey(Instance().getCurrentUser()))
					{
						name2Groups.remove(group.getGroupId());

						leaveGroup(group.getGroupId(), "");

						if (group.getMembersMap().size() > 0)
						{
							userDao.deleteGroupMember(group.getGroupId(), Instance().getCurrentUser());
						}
						else
						{
							userDao.deleteGroup(group.getGroupId());
						}
					}
					else
					{
						userDao.updateGroup(group);
					}
				}

				// With the flag set, every cached group is checked again after the incremental
				// pass. Groups the user still belongs to are rejoined, and all others are dropped
				// in the same way as above.
				if (flag)
				{
					for (Group _group : name2Groups.values())
					{
						if (!_group.getMembersMap().containsKey(Instance().getCurrentUser()))
						{
							name2Groups.remove(_group.getGroupId());
							if (_group.getMembersMap().size() > 0)
							{
								userDao.deleteGroupMember(_group.getGroupId(), Instance().getCurrentUser());
							}
							else
							{
								userDao.deleteGroup(_group.getGroupId());
							}
						}
						else
						{
							Instance().joinGroup(_group.getGroupId(), "");
						}
					}
				}

			}
			catch (Throwable e)
			{
				e.printStackTrace();
				return false;
			}
		}
		else
		{
			return false;
		}
		return true;

	}

	/**
	 * Groups are joined only while logged in. When the user is not logged in, this call does
	 * nothing.
	 */
	public synchronized void joinGroups()
	{
		if (Instance().isLogined())
		{
			for (Group group : name2Groups.values())
			{
				Instance().joinGroup(group.getGroupId(), "");
			}
		}
		
	}

	/**
	 * This rejoins every cached group without checking login state, unlike joinGroups.
	 */
	void freshGroupState()
	{
		Iterator<String> it_f = name2Groups.keySet().iterator();
		while (it_f.hasNext())
		{
			String key = it_f.next();
			Instance().joinGroup(key, "");
		}
	}


	public synchronized Map<String, Department> getAllDepartments()
	{
		return departmentMap;
	}

	/**
	 * These loaders read the persisted tables using the stored context and hand the results to the
	 * shared instance. They make no network call, so they reflect only what earlier syncs saved.
	 */
	public void initializeContacts2DB()
	{
		UserDao userDao = new UserDao(m_context);

		Map<String, User> users = userDao.getContactList();

		Instance().setAllUsers(users);
	}

	public void initializeFriends2DB()
	{
		UserDao userDao = new UserDao(m_context);

		Map<String, User> users = userDao.getFriendList();

		Instance().setAllFriends(users);
	}

	public void initializeBlacks2DB()
	{
		UserDao userDao = new UserDao(m_context);

		Map<String, User> users = userDao.getBlackList();

		Instance().setAllUsers(users);
	}

	public void initializeGroups2DB()
	{
		UserDao userDao = new UserDao(m_context);
		Map<String, Group> groups = userDao.getGroupList();
		Instance().putAllGroups(groups);
	}

	public void initializeDeparts2DB()
	{
		UserDao userDao = new UserDao(m_context);
		Map<String, Department> departments = userDao.getDepartmentList();
		Instance().setAllDepartments(departments);
	}

	public void setAllDepartments(Map<String, Department> departments)
	{
		// putAll merges entries and never clears the map, so departments missing from the input
		// stay cached.
		departmentMap.putAll(departments);
	}

	public Map<String, Group> getAllGroups()
	{
		return name2Groups;
	}
}
