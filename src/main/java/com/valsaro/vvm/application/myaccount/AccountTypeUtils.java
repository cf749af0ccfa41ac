/*
 * Classifies a user's account from the fields of a UserInfo result. It walks a fixed table of
 * match rules in order and returns the AccountType of the first rule that fits. Each Mapping rule
 * pairs a status, a subscription type, pnb and vmtt conditions and an upgrade-eligibility flag
 * with a prebuilt AccountType; each of the three conditions is either a fixed value or a wildcard.
 * The singleton's constructor builds the table once into a static list. getAccountType falls back
 * to the shared DEFAULT when the result was not successful or nothing matches.
 */
package com.valsaro.vvm.application.myaccount;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class AccountTypeUtils
{
	// Singleton instance
	private static final AccountTypeUtils instance = new AccountTypeUtils();

	/**
	 * Declared without an initializer, so the list the constructor assigns while the instance
	 * field above is initialized stays in place; an initializer here would run afterwards in
	 * textual order and replace it.
	 */
	private static List<Mapping> mappings;

	/**
	 * Returned by getAccountType whenever no row matches; its vmtt-off flag is read from UserInfo
	 * once, at class initialization, and never refreshed.
	 */
	public static AccountType DEFAULT = new AccountType(
			AccountTypeEnum.UNKNOWN,
			false, false, UserInfo.getVmttoff());
	/**
	 * Built like DEFAULT but with kind PENDING, and it also captures the vmtt-off flag at class
	 * load.
	 */
	public static AccountType PENDING = new AccountType(
			AccountTypeEnum.PENDING,
			false, false, UserInfo.getVmttoff());

	/**
	 * Result of a lookup. Instances live in the table and in DEFAULT and are handed out shared, so
	 * calling setAllowSocOperations on a returned object changes it for every later caller that
	 * gets the same row's result.
	 */
	public static class AccountType
	{
		private AccountTypeEnum accountTypeEnum;
		private boolean upgradeEligible;
		private boolean suzySheep;
		private boolean vmttOff;

		// Indicate whether SOC operations are allowed or not.
		private boolean allowSocOperations = true;

		public AccountType(AccountTypeEnum accountTypeEnum, boolean isUpgradeEligible,
		                   boolean isSuzySheep, boolean isVmttOff)
		{
			this.accountTypeEnum = accountTypeEnum;
			this.upgradeEligible = isUpgradeEligible;
			this.suzySheep = isSuzySheep;
			this.vmttOff = isVmttOff;
		}

		public AccountTypeEnum getAccountTypeEnum()
		{
			return accountTypeEnum;
		}

		public boolean isUpgradeEligible()
		{
			return upgradeEligible;
		}

		public boolean isSuzySheep()
		{
			return suzySheep;
		}

		public boolean isVmttOff()
		{
			return vmttOff;
		}

		public boolean isAllowingSocOperations() {
			return allowSocOperations;
		}

		public void setAllowSocOperations(boolean value) {
			allowSocOperations = value;
		}
	}

	/* Possible account types. */
	public enum AccountTypeEnum
	{
		BASIC,
		IN_TRIAL,
		PREMIUM,
		PENDING,
		UNKNOWN
	}

	/**
	 * One table row. It is a non-static inner class and needs an enclosing AccountTypeUtils, which
	 * is why rows are created inside the constructor.
	 */
	private class Mapping
	{
		private UserInfo.STATUS         status;
		private MappingValue<String>   subscriptionType;
		private MappingValue<UserInfo.PnbVmttEnum> pnb;
		private MappingValue<UserInfo.PnbVmttEnum> vmtt;
		/**
		 * Copied from the AccountType in the constructor, so the eligibility a row requires always
		 * equals the eligibility it reports.
		 */
		private boolean                 upgradeEligible;

		private AccountType accountType;

		public Mapping(UserInfo.STATUS status,
		               MappingValue<String> subscriptionType,
		               MappingValue<UserInfo.PnbVmttEnum> pnb,
		               MappingValue<UserInfo.PnbVmttEnum> vmtt,
		               AccountType accountType) {
			this.status = status;
			this.subscriptionType = subscriptionType;
			this.pnb = pnb;
			this.vmtt = vmtt;
			this.upgradeEligible = accountType.isUpgradeEligible();
			this.accountType = accountType;
		}

		/**
		 * Status and the upgrade flag are compared by equality, pnb and vmtt through their
		 * MappingValue, and the subscription type last. A null MappingValue fails the match.
		 */
		public boolean match(UserInfo.STATUS status,
		                     String subscriptionType,
		                     UserInfo.PnbVmttEnum   pnb,
		                     UserInfo.PnbVmttEnum   vmtt,
		                     boolean                 upgradeEligible) {
            /* Status and upgrade eligibility have to match. */
			if (this.status != status || this.upgradeEligible != upgradeEligible)
				return false;

            /* Pnb and vmtt have to match. */
			if (this.pnb == null || !this.pnb.match(pnb) ||
					this.vmtt == null || !this.vmtt.match(vmtt))
				return false;

            /* Subscription type has to match. */
			if (this.subscriptionType != null && this.subscriptionType.match(subscriptionType))
				return true;

			return false;
		}

		public AccountType getAccountType() {
			return accountType;
		}
	}

	/**
	 * A match condition: the no-argument constructor makes a wildcard (ANY), and the one-argument
	 * constructor requires a value compared with equals (HAS_VALUE).
	 */
	private class MappingValue<T>
	{
		private MappingValueType mappingType;
		private T value;

		public MappingValue(T value) {
			this.value = value;
			this.mappingType = MappingValueType.HAS_VALUE;
		}

		public MappingValue() {
			this.mappingType = MappingValueType.ANY;
		}

		public boolean match(T value) {
			switch (mappingType) {
				case ANY:
					return true;

				case HAS_VALUE:
					// A null input never matches a fixed value, while the ANY case above accepts
					// null as well.
					return value != null ? value.equals(this.value) : false;

				default:
					return false;
			}
		}
	}

	private enum MappingValueType
	{
		ANY,
		HAS_VALUE,
	}

	/**
	 * Static method to return singleton instance.
	 *
	 * @return the instance
	 */
	public static AccountTypeUtils getInstance()
	{
		return instance;
	}

	/**
	 * Private constructor.
	 */
	private AccountTypeUtils()
	{
		// Rows are checked top to bottom and the first match wins, so rows with a fixed pnb sit
		// before wildcard-pnb rows for the same status and type. Pairs that differ only in upgrade
		// eligibility cannot shadow each other, because match compares that flag. Each row's
		// AccountType captures UserInfo.getVmttoff() when the singleton is built.
		mappings = new ArrayList<Mapping>() {{
			add(new Mapping(UserInfo.STATUS.ACTIVE, new MappingValue<>("P"), new MappingValue<>(UserInfo.PnbVmttEnum.BNDL), new MappingValue<>(UserInfo.PnbVmttEnum.BNDL), new AccountType(AccountTypeEnum.PREMIUM, true, true, UserInfo.getVmttoff())));
			add(new Mapping(UserInfo.STATUS.ACTIVE, new MappingValue<>("P"), new MappingValue<>(UserInfo.PnbVmttEnum.FREE), new MappingValue<>(UserInfo.PnbVmttEnum.BASE), new AccountType(AccountTypeEnum.PREMIUM, true, false, UserInfo.getVmttoff())));
			add(new Mapping(UserInfo.STATUS.ACTIVE, new MappingValue<>("P"), new MappingValue<>(UserInfo.PnbVmttEnum.BASE), new MappingValue<>(UserInfo.PnbVmttEnum.BASE), new AccountType(AccountTypeEnum.PREMIUM, true, false, UserInfo.getVmttoff())));
			add(new Mapping(UserInfo.STATUS.ACTIVE, new MappingValue<>("F"), new MappingValue<>(UserInfo.PnbVmttEnum.BNDL), new MappingValue<>(UserInfo.PnbVmttEnum.BNDL), new AccountType(AccountTypeEnum.IN_TRIAL, true, true, UserInfo.getVmttoff())));
			add(new Mapping(UserInfo.STATUS.ACTIVE, new MappingValue<>("F"), new MappingValue<>(UserInfo.PnbVmttEnum.FREE), new MappingValue<>(UserInfo.PnbVmttEnum.FREE), new AccountType(AccountTypeEnum.IN_TRIAL, true, false, UserInfo.getVmttoff())));
			add(new Mapping(UserInfo.STATUS.ACTIVE, new MappingValue<>("F"), new MappingValue<>(UserInfo.PnbVmttEnum.BASE), new MappingValue<>(UserInfo.PnbVmttEnum.FREE), new AccountType(AccountTypeEnum.IN_TRIAL, true, false, UserInfo.getVmttoff())));
			add(new Mapping(UserInfo.STATUS.ACTIVE, new MappingValue<>("P"), new MappingValue<>(UserInfo.PnbVmttEnum.BNDL), new MappingValue<>(UserInfo.PnbVmttEnum.BNDL), new AccountType(AccountTypeEnum.PREMIUM, false, false, UserInfo.getVmttoff())));
			// Wildcard-pnb rows for subscription types P and F; they are reached only when no
			// fixed-pnb row above has matched.
			add(new Mapping(UserInfo.STATUS.ACTIVE, new MappingValue<>("P"), new MappingValue<>(),      new MappingValue<>(UserInfo.PnbVmttEnum.BASE), new AccountType(AccountTypeEnum.PREMIUM, true, false, UserInfo.getVmttoff())));
			add(new Mapping(UserInfo.STATUS.ACTIVE, new MappingValue<>("F"), new MappingValue<>(),      new MappingValue<>(UserInfo.PnbVmttEnum.FREE), new AccountType(AccountTypeEnum.IN_TRIAL, true, false, UserInfo.getVmttoff())));
			add(new Mapping(UserInfo.STATUS.ACTIVE, new MappingValue<>("P"), new MappingValue<>(),      new MappingValue<>(UserInfo.PnbVmttEnum.BASE), new AccountType(AccountTypeEnum.PREMIUM, false, false, UserInfo.getVmttoff())));
			// Active, upgrade-eligible users with pnb FREE or BASE fall to BASIC whatever their
			// subscription type and vmtt.
			add(new Mapping(UserInfo.STATUS.ACTIVE, new MappingValue<>(),      new MappingValue<>(UserInfo.PnbVmttEnum.FREE), new MappingValue<>(), new AccountType(AccountTypeEnum.BASIC, true, false, UserInfo.getVmttoff())));
			add(new Mapping(UserInfo.STATUS.ACTIVE, new MappingValue<>(),      new MappingValue<>(UserInfo.PnbVmttEnum.BASE), new MappingValue<>(), new AccountType(AccountTypeEnum.BASIC, true, false, UserInfo.getVmttoff())));
			// For expired trials every field but the upgrade flag is a wildcard, so these two rows
			// together match any such user.
			add(new Mapping(UserInfo.STATUS.FREE_TRIAL_EXPIRED, new MappingValue<>(), new MappingValue<>(), new MappingValue<>(), new AccountType(AccountTypeEnum.BASIC, true, true, UserInfo.getVmttoff())));
			add(new Mapping(UserInfo.STATUS.FREE_TRIAL_EXPIRED, new MappingValue<>(), new MappingValue<>(), new MappingValue<>(), new AccountType(AccountTypeEnum.BASIC, false, false, UserInfo.getVmttoff())));
			add(new Mapping(UserInfo.STATUS.INACTIVE, new MappingValue<>(),           new MappingValue<>(UserInfo.PnbVmttEnum.FREE), new MappingValue<>(), new AccountType(AccountTypeEnum.BASIC, true, false, UserInfo.getVmttoff())));
			add(new Mapping(UserInfo.STATUS.INACTIVE, new MappingValue<>(),           new MappingValue<>(UserInfo.PnbVmttEnum.BASE), new MappingValue<>(), new AccountType(AccountTypeEnum.BASIC, true, false, UserInfo.getVmttoff())));
			// Inactive users whose pnb is not FREE or BASE, or who are not upgrade-eligible, land
			// on one of these two catch-all rows.
			add(new Mapping(UserInfo.STATUS.INACTIVE, new MappingValue<>(), new MappingValue<>(), new MappingValue<>(), new AccountType(AccountTypeEnum.BASIC, true, true, UserInfo.getVmttoff())));
			add(new Mapping(UserInfo.STATUS.INACTIVE, new MappingValue<>(), new MappingValue<>(), new MappingValue<>(), new AccountType(AccountTypeEnum.BASIC, false, false, UserInfo.getVmttoff())));
			add(new Mapping(UserInfo.STATUS.USER_NOT_EXIST, new MappingValue<>(),     new MappingValue<>(UserInfo.PnbVmttEnum.FREE), new MappingValue<>(), new AccountType(AccountTypeEnum.BASIC, true, false, UserInfo.getVmttoff())));
			add(new Mapping(UserInfo.STATUS.USER_NOT_EXIST, new MappingValue<>(),     new MappingValue<>(UserInfo.PnbVmttEnum.BASE), new MappingValue<>(), new AccountType(AccountTypeEnum.BASIC, true, false, UserInfo.getVmttoff())));
			// Upgrade-eligible users who do not exist and have a pnb other than FREE or BASE map
			// to IN_TRIAL; non-eligible ones map to BASIC.
			add(new Mapping(UserInfo.STATUS.USER_NOT_EXIST, new MappingValue<>(), new MappingValue<>(), new MappingValue<>(), new AccountType(AccountTypeEnum.IN_TRIAL, true, true, UserInfo.getVmttoff())));
			add(new Mapping(UserInfo.STATUS.USER_NOT_EXIST, new MappingValue<>(), new MappingValue<>(), new MappingValue<>(), new AccountType(AccountTypeEnum.BASIC, false, false, UserInfo.getVmttoff())));
		}};
	}

	/**
	 * Never returns null: a null or unsuccessful UserInfo, or a combination no row covers, yields
	 * DEFAULT (UNKNOWN). For example, status ACTIVE, type "X", pnb FREE and eligibility false
	 * passes no row, because the only ACTIVE rows with eligibility false need type P. The same
	 * user with eligibility true matches the BASIC row for pnb FREE.
	 */
	@NonNull
	public AccountType getAccountType(UserInfo userInfo) {
		AccountType result = DEFAULT;
		if (userInfo != null && userInfo.isResultSuccess()) {
			for ( Mapping mapping : mappings ) {
				if (mapping.match(userInfo.getStatus(),
						userInfo.getSubscriptionType(),
						userInfo.getPnb(),
						userInfo.getVmtt(),
						userInfo.isUpgradeEligible())) {
					result = mapping.getAccountType();
                    // Stopping at the first match is what gives the table order its meaning.
                    break;
				}
			}
		}
		return result;
	}
}
