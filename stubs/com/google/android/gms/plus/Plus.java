// Plain stand-in for the Google+ API of Play services: the current person is the client's
// signed-in account, its id derived from the account name.
package com.google.android.gms.plus;

import android.accounts.Account;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

import java.util.UUID;

public final class Plus
{
	public static final Api API = new Api("Plus.API");
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final People PeopleApi = new People();

	public static final class People
	{
		public Person getCurrentPerson(GoogleApiClient client)
		{
			Account account = client.getAccount();
			if (account == null)
				return null;
			// The id and display name both come from the account name, not from a Google+
			// profile's own id and name.
			return new Person(UUID.nameUUIDFromBytes(account.name.getBytes()).toString(), account.name);
		}
	}
}
